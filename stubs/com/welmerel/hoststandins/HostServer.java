/*
 * Stands in for the outside servers the code calls, which are not reachable here (shared/JOBS.md
 * section 4): the remote configuration (bizcal2/remoteconfig.json), the weather backend (weather),
 * the Google Places autocomplete (maps/api/place/autocomplete/json) and the TomTom search
 * (search/2/search/<query>.json), the school-holiday files (schoolholidays/<country>/<file>), the
 * help-desk articles (api/v1/articles/..., api/v1/topics/<id>/articles.json), and the Google Tasks
 * and Calendar APIs (tasks/v1/..., calendar/v3/..., see GoogleApisStandIn). One small HTTP server on
 * the loopback address and a free port; paths are the real services' paths, so the app only needs
 * its server base pointed here:
 *   HostServer server = HostServer.start();
 *   System.setProperty(ServerBase.PROPERTY, server.getBaseUrl());
 * Answers that are data come from the files in data/ beside this class (classpath resources),
 * chosen by the request: the weather of the listed place nearest to the asked location, the places
 * whose text matches the typed input, the holiday file of the asked country and region, the
 * articles of the asked topic or matching the search.
 */
package com.welmerel.hoststandins;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

/**
 * Routes every request on the loopback server through serve, which takes the method or its
 * X-HTTP-Method-Override, decodes the path segments and the query, and picks a handler by path.
 * Each handler writes one response, and serve then closes the exchange, turning any
 * RuntimeException into a 500. Data files are read again from the classpath on every request,
 * while the Google Tasks and Calendar state lives in the one GoogleApisStandIn built in the
 * constructor. Request threads are daemons from a cached pool, so a server left running does not
 * keep the JVM alive.
 */
public final class HostServer {

    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    private final GoogleApisStandIn mGoogle;
    /** Served as Last-Modified of the data files. */
    private final long mStartTime = System.currentTimeMillis();

    private HostServer() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        mServer = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        mExecutor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "HostServer");
            thread.setDaemon(true);
            return thread;
        });
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::serve);
        mGoogle = new GoogleApisStandIn(readJson("google_tasks.json"), readJson("google_calendar_colors.json"));
    }

    /** Starts a server on the loopback address and a free port. */
    public static HostServer start() throws IOException {
        HostServer server = new HostServer();
        server.mServer.start();
        return server;
    }

    /** "http://localhost:<port>", the value for ServerBase.PROPERTY. */
    public String getBaseUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostName() + ":"
                + mServer.getAddress().getPort();
    }

    /** The in-memory Google Tasks and Calendar data. */
    public GoogleApisStandIn getGoogle() {
        return mGoogle;
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    // ------------------------------------------------------------------------------- routing

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod().toUpperCase(Locale.US);
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (override != null) {
                method = override.toUpperCase(Locale.US);
            }
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            List<String> segments = new ArrayList<>();
            for (String segment : path.split("/")) {
                if (!segment.isEmpty()) {
                    segments.add(decode(segment));
                }
            }
            if (segments.size() >= 2 && segments.get(0).equals("bizcal2") && segments.get(1).equals("remoteconfig.json")) {
                sendData(exchange, method, "remoteconfig.json", "application/json");
            } else if (segments.size() == 1 && segments.get(0).equals("weather")) {
                weather(exchange, query.get("location"));
            } else if (path.startsWith("/maps/api/place/autocomplete/json")) {
                googlePlaces(exchange, query);
            } else if (segments.size() == 4 && path.startsWith("/search/2/search/")) {
                String q = segments.get(3);
                tomTom(exchange, q.endsWith(".json") ? q.substring(0, q.length() - 5) : q, query);
            } else if (segments.size() == 3 && segments.get(0).equals("schoolholidays")) {
                sendData(exchange, method, "schoolholidays/" + segments.get(1) + "/" + segments.get(2),
                        "text/plain; charset=utf-8");
            } else if (segments.size() >= 3 && segments.get(0).equals("api") && segments.get(1).equals("v1")) {
                helpDesk(exchange, segments.subList(2, segments.size()), query);
            } else if (segments.size() >= 2 && (segments.get(0).equals("tasks") && segments.get(1).equals("v1")
                    || segments.get(0).equals("calendar") && segments.get(1).equals("v3"))) {
                google(exchange, method, segments.get(0), segments.subList(2, segments.size()), query);
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    // ------------------------------------------------------------------------------- services

    /** The weather of the place in data/weather.json nearest to "lat,lon". */
    private void weather(HttpExchange exchange, String location) throws IOException {
        JsonObject data = readJson("weather.json");
        double[] asked = parseLatLon(location);
        if (data == null || asked == null) {
            sendJson(exchange, 400, error("location missing or unreadable"));
            return;
        }
        JsonObject nearest = null;
        double best = Double.MAX_VALUE;
        for (JsonElement element : data.getAsJsonArray("places")) {
            JsonObject place = element.getAsJsonObject();
            double d = distanceMeters(asked[0], asked[1], place.get("lat").getAsDouble(), place.get("lon").getAsDouble());
            if (d < best) {
                best = d;
                nearest = place;
            }
        }
        JsonObject response = new JsonObject();
        response.add("currently", nearest.get("currently"));
        JsonObject daily = new JsonObject();
        daily.add("data", nearest.get("daily"));
        response.add("daily", daily);
        sendJson(exchange, 200, response);
    }

    /** Google's form: {"predictions": [{"description", "types"}]}. */
    private void googlePlaces(HttpExchange exchange, Map<String, String> query) throws IOException {
        // No key is checked and each prediction holds only description and types, whereas Google's
        // autocomplete needs an API key and its predictions also carry fields such as place_id.
        JsonArray predictions = new JsonArray();
        for (JsonObject place : matchingPlaces(query.get("input"))) {
            JsonObject prediction = new JsonObject();
            prediction.addProperty("description", describe(place));
            prediction.add("types", place.get("types"));
            predictions.add(prediction);
        }
        JsonObject response = new JsonObject();
        response.add("predictions", predictions);
        response.addProperty("status", predictions.size() > 0 ? "OK" : "ZERO_RESULTS");
        sendJson(exchange, 200, response);
    }

    /**
     * TomTom's form: {"results": [{"type", "dist", "poi": {"name"}, "address": {"freeformAddress"}}]},
     * filtered by idxSet (Str, POI, Geo), countrySet and limit; dist in meters from lat/lon.
     */
    private void tomTom(HttpExchange exchange, String text, Map<String, String> query) throws IOException {
        List<String> indexes = query.get("idxSet") == null ? null
                : Arrays.asList(query.get("idxSet").toUpperCase(Locale.US).split(","));
        double[] from = parseLatLon(query.get("lat") == null ? null : query.get("lat") + "," + query.get("lon"));
        int limit = query.get("limit") == null ? 10 : Integer.parseInt(query.get("limit"));
        JsonArray results = new JsonArray();
        for (JsonObject place : matchingPlaces(text)) {
            String type = place.get("tomtom_type").getAsString();
            String index = type.equals("POI") ? "POI" : type.equals("Geography") ? "GEO" : "STR";
            if (indexes != null && !indexes.contains(index)) {
                continue;
            }
            // countrySet is compared as a whole here, so a comma-separated list such as "US,CA"
            // matches no place, whereas TomTom accepts a list of countries.
            if (query.get("countrySet") != null && place.has("country")
                    && !query.get("countrySet").equalsIgnoreCase(place.get("country").getAsString())) {
                continue;
            }
            if (results.size() >= limit) {
                break;
            }
            JsonObject result = new JsonObject();
            result.addProperty("type", type);
            if (from != null) {
                result.addProperty("dist", distanceMeters(from[0], from[1],
                        place.get("lat").getAsDouble(), place.get("lon").getAsDouble()));
            }
            if (place.has("name")) {
                JsonObject poi = new JsonObject();
                poi.add("name", place.get("name"));
                result.add("poi", poi);
            }
            JsonObject address = new JsonObject();
            address.add("freeformAddress", place.get("address"));
            result.add("address", address);
            results.add(result);
        }
        JsonObject response = new JsonObject();
        response.add("results", results);
        sendJson(exchange, 200, response);
    }

    /** Places of data/places.json where a word of the name or address starts with the input. */
    private List<JsonObject> matchingPlaces(String input) {
        List<JsonObject> out = new ArrayList<>();
        JsonObject data = readJson("places.json");
        if (data == null || input == null || input.trim().isEmpty()) {
            return out;
        }
        String wanted = input.trim().toLowerCase(Locale.US);
        for (JsonElement element : data.getAsJsonArray("places")) {
            JsonObject place = element.getAsJsonObject();
            String text = describe(place).toLowerCase(Locale.US);
            if (text.startsWith(wanted) || text.contains(" " + wanted) || text.contains("," + wanted)) {
                out.add(place);
            }
        }
        return out;
    }

    private static String describe(JsonObject place) {
        String address = place.get("address").getAsString();
        return place.has("name") ? place.get("name").getAsString() + ", " + address : address;
    }

    /**
     * The help desk: articles/{id}.json, articles/search.json?query= and
     * topics/{id}/articles.json, from data/helpdesk.json.
     */
    private void helpDesk(HttpExchange exchange, List<String> path, Map<String, String> query) throws IOException {
        JsonObject data = readJson("helpdesk.json");
        JsonArray articles = data == null ? new JsonArray() : data.getAsJsonArray("articles");
        if (path.size() == 2 && path.get(0).equals("articles") && path.get(1).equals("search.json")) {
            String words = query.get("query") == null ? "" : query.get("query").toLowerCase(Locale.US);
            JsonArray found = new JsonArray();
            for (JsonElement element : articles) {
                JsonObject article = element.getAsJsonObject();
                String text = (article.get("title").getAsString() + " "
                        + article.get("answer_html").getAsString()).toLowerCase(Locale.US);
                boolean all = !words.trim().isEmpty();
                for (String word : words.trim().split("\\s+")) {
                    all &= text.contains(word);
                }
                if (all) {
                    found.add(article);
                }
            }
            JsonObject response = new JsonObject();
            response.add("articles", found);
            sendJson(exchange, 200, response);
        } else if (path.size() == 2 && path.get(0).equals("articles") && path.get(1).endsWith(".json")) {
            String id = path.get(1).substring(0, path.get(1).length() - 5);
            for (JsonElement element : articles) {
                if (element.getAsJsonObject().get("id").getAsString().equals(id)) {
                    JsonObject response = new JsonObject();
                    response.add("article", element);
                    sendJson(exchange, 200, response);
                    return;
                }
            }
            sendJson(exchange, 404, error("Record not found"));
        } else if (path.size() == 3 && path.get(0).equals("topics") && path.get(2).equals("articles.json")) {
            JsonArray found = new JsonArray();
            for (JsonElement element : articles) {
                if (element.getAsJsonObject().get("topic_id").getAsString().equals(path.get(1))) {
                    found.add(element);
                }
            }
            if (found.size() == 0) {
                sendJson(exchange, 404, error("Record not found"));
                return;
            }
            JsonObject response = new JsonObject();
            response.add("articles", found);
            sendJson(exchange, 200, response);
        } else {
            sendJson(exchange, 404, error("Not found"));
        }
    }

    private void google(HttpExchange exchange, String method, String service, List<String> path,
                        Map<String, String> query) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        // Any non-empty Authorization header is accepted; the real Google APIs check the token and
        // answer 401 when it is not valid.
        if (authorization == null || authorization.trim().isEmpty()) {
            Object[] denied = GoogleApisStandIn.error(401);
            sendJson(exchange, 401, (JsonObject) denied[1]);
            return;
        }
        byte[] raw = readBody(exchange);
        JsonObject body = null;
        if (raw.length > 0) {
            JsonElement parsed = new JsonParser().parse(new String(raw, StandardCharsets.UTF_8));
            if (parsed.isJsonObject()) {
                body = parsed.getAsJsonObject();
            }
        }
        Object[] answer = mGoogle.handle(service, method, path, query, body);
        int status = (Integer) answer[0];
        if (answer[1] == null) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            sendJson(exchange, status, (JsonObject) answer[1]);
        }
    }

    // ------------------------------------------------------------------------------- plumbing

    /** A data file as it is, for GET, and only its headers for HEAD; 404 when there is none. */
    private void sendData(HttpExchange exchange, String method, String name, String contentType) throws IOException {
        byte[] bytes = readData(name);
        if (bytes == null) {
            if (method.equals("HEAD")) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
            return;
        }
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("GMT"));
        exchange.getResponseHeaders().set("Last-Modified", http.format(new Date(mStartTime)));
        exchange.getResponseHeaders().set("Content-Type", contentType);
        if (method.equals("HEAD")) {
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void sendJson(HttpExchange exchange, int status, JsonObject body) throws IOException {
        send(exchange, status, "application/json; charset=UTF-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        return readAll(in);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** A file of data/ beside this class, or null. Names with ".." are refused. */
    static byte[] readData(String name) {
        if (name.contains("..")) {
            return null;
        }
        try (InputStream in = HostServer.class.getResourceAsStream("data/" + name)) {
            return in == null ? null : readAll(in);
        } catch (IOException e) {
            return null;
        }
    }

    static JsonObject readJson(String name) {
        byte[] bytes = readData(name);
        if (bytes == null) {
            return null;
        }
        return new JsonParser().parse(new InputStreamReader(new java.io.ByteArrayInputStream(bytes),
                StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) {
                query.put(decode(pair), "");
            } else {
                query.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
        }
        return query;
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return value;
        }
    }

    private static double[] parseLatLon(String value) {
        if (value == null) {
            return null;
        }
        String[] parts = value.split(",");
        if (parts.length != 2) {
            return null;
        }
        try {
            return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Great-circle distance. */
    private static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dp = Math.toRadians(lat2 - lat1);
        double dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return Math.round(6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)) * 1000) / 1000.0;
    }
}
