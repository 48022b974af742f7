/*
 * Part of the stand-in for the outside servers (see HostServer): the Google Tasks API v1
 * (tasks/v1/users/@me/lists..., tasks/v1/lists/{tasklist}/tasks...) and the parts of the Google
 * Calendar API v3 the code calls (calendars insert/delete, users/me/calendarList get/patch/delete,
 * colors), as the google-api-services-tasks and -calendar clients speak them (JSON, PATCH sent as
 * POST with X-HTTP-Method-Override, gzip request bodies). Task lists, tasks and calendars are kept
 * in memory, so what one sync uploads the next one downloads. The task lists and tasks a fresh
 * server starts with come from data/google_tasks.json (due dates as days from today).
 */
package com.welmerel.hoststandins;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Keeps task lists, tasks, calendars and calendar-list entries in insertion-ordered maps and
 * answers each request routed through handle with a {status, body} pair; handle and the public
 * readers are synchronized on the one instance, because the host server runs requests on several
 * threads. Each change goes through touch, which stamps a strictly rising updated time and etag,
 * and listTasks filters and pages on those stamps. newId hands out ids from one counter that
 * lists, tasks and calendars share.
 */
public final class GoogleApisStandIn {

    /** Task list id to its entry; the first list is "@default". */
    private final Map<String, JsonObject> mTaskLists = new LinkedHashMap<>();
    /** Task list id to its tasks (deleted ones stay, flagged, as the service keeps them). */
    private final Map<String, Map<String, JsonObject>> mTasks = new LinkedHashMap<>();
    private final Map<String, JsonObject> mCalendars = new LinkedHashMap<>();
    private final Map<String, JsonObject> mCalendarList = new LinkedHashMap<>();
    private final JsonObject mColors;
    private long mNextId = 1;
    private long mLastUpdated;

    GoogleApisStandIn(JsonObject seed, JsonObject colors) {
        mColors = colors;
        if (seed != null && seed.has("lists")) {
            for (JsonElement listElement : seed.getAsJsonArray("lists")) {
                JsonObject list = listElement.getAsJsonObject();
                JsonObject created = new JsonObject();
                created.addProperty("title", list.get("title").getAsString());
                String listId = insertTaskList(created).get("id").getAsString();
                if (list.has("tasks")) {
                    for (JsonElement taskElement : list.getAsJsonArray("tasks")) {
                        JsonObject task = taskElement.getAsJsonObject().deepCopy();
                        if (task.has("due_in_days")) {
                            Calendar due = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
                            Calendar today = Calendar.getInstance();
                            due.clear();
                            due.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH),
                                    today.get(Calendar.DAY_OF_MONTH));
                            due.add(Calendar.DAY_OF_MONTH, task.get("due_in_days").getAsInt());
                            task.remove("due_in_days");
                            task.addProperty("due", rfc3339(due.getTimeInMillis()));
                        }
                        insertTask(listId, task, null);
                    }
                }
            }
        }
    }

    // ------------------------------------------------------------------ what the host may read

    /** The task lists the server holds, in order, as the API returns them. */
    public synchronized List<JsonObject> getTaskLists() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject list : mTaskLists.values()) {
            out.add(list.deepCopy());
        }
        return out;
    }

    /** The tasks of a list (deleted ones included), as the API returns them. */
    public synchronized List<JsonObject> getTasks(String taskListId) {
        List<JsonObject> out = new ArrayList<>();
        Map<String, JsonObject> tasks = mTasks.get(taskListId);
        if (tasks != null) {
            for (JsonObject task : tasks.values()) {
                out.add(task.deepCopy());
            }
        }
        return out;
    }

    /** The calendars created through the Calendar API. */
    public synchronized List<JsonObject> getCalendars() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject calendar : mCalendars.values()) {
            out.add(calendar.deepCopy());
        }
        return out;
    }

    // ----------------------------------------------------------------------------- dispatch

    /**
     * Answers a request below "tasks/v1/" or "calendar/v3/" (path without that prefix's leading
     * slash, segments decoded). Returns {status, body}; body null for none.
     */
    synchronized Object[] handle(String service, String method, List<String> path,
                                 Map<String, String> query, JsonObject body) {
        if ("tasks".equals(service)) {
            return handleTasks(method, path, query, body);
        }
        return handleCalendar(method, path, body);
    }

    private Object[] handleTasks(String method, List<String> path, Map<String, String> query,
                                 JsonObject body) {
        // users/@me/lists[/{tasklist}]
        if (path.size() >= 3 && path.get(0).equals("users") && path.get(2).equals("lists")) {
            if (path.size() == 3) {
                // Task lists come back in one page here, with maxResults and pageToken ignored,
                // whereas the real tasklists.list pages its results.
                if (method.equals("GET")) {
                    JsonObject result = new JsonObject();
                    result.addProperty("kind", "tasks#taskLists");
                    result.addProperty("etag", "\"" + mLastUpdated + "\"");
                    JsonArray items = new JsonArray();
                    for (JsonObject list : mTaskLists.values()) {
                        items.add(list.deepCopy());
                    }
                    result.add("items", items);
                    return ok(result);
                }
                if (method.equals("POST")) {
                    return ok(insertTaskList(body == null ? new JsonObject() : body));
                }
                return error(405);
            }
            String listId = resolveList(path.get(3));
            JsonObject list = listId == null ? null : mTaskLists.get(listId);
            if (list == null) {
                return error(404);
            }
            switch (method) {
                case "GET":
                    return ok(list.deepCopy());
                case "PATCH":
                case "PUT":
                    if (body != null && body.has("title")) {
                        list.add("title", body.get("title"));
                    }
                    touch(list);
                    return ok(list.deepCopy());
                case "DELETE":
                    mTaskLists.remove(listId);
                    mTasks.remove(listId);
                    return new Object[]{204, null};
                default:
                    return error(405);
            }
        }
        // lists/{tasklist}/tasks[/{task}] and lists/{tasklist}/clear
        if (path.size() >= 3 && path.get(0).equals("lists")) {
            String listId = resolveList(path.get(1));
            Map<String, JsonObject> tasks = listId == null ? null : mTasks.get(listId);
            if (tasks == null) {
                return error(404);
            }
            if (path.get(2).equals("clear") && method.equals("POST")) {
                for (JsonObject task : tasks.values()) {
                    if ("completed".equals(string(task, "status"))) {
                        task.addProperty("hidden", true);
                        touch(task);
                    }
                }
                return new Object[]{204, null};
            }
            if (path.size() == 3) {
                if (method.equals("GET")) {
                    return ok(listTasks(tasks, query));
                }
                if (method.equals("POST")) {
                    // Only parent is read here; the real tasks.insert also takes previous to place
                    // the task among its siblings, while this stub always appends and sets
                    // position from the list's size.
                    return ok(insertTask(listId, body == null ? new JsonObject() : body, query.get("parent")));
                }
                return error(405);
            }
            JsonObject task = tasks.get(path.get(3));
            if (task == null) {
                return error(404);
            }
            switch (method) {
                case "GET":
                    return ok(task.deepCopy());
                case "PATCH":
                case "PUT":
                    if (body != null) {
                        for (Map.Entry<String, JsonElement> field : body.entrySet()) {
                            if (field.getKey().equals("id") || field.getKey().equals("kind")) {
                                continue;
                            }
                            if (field.getValue().isJsonNull()) {
                                task.remove(field.getKey());
                            } else {
                                task.add(field.getKey(), field.getValue());
                            }
                        }
                    }
                    if (!"completed".equals(string(task, "status"))) {
                        task.remove("completed");
                    } else if (!task.has("completed")) {
                        task.addProperty("completed", rfc3339(System.currentTimeMillis()));
                    }
                    touch(task);
                    return ok(task.deepCopy());
                case "DELETE":
                    task.addProperty("deleted", true);
                    touch(task);
                    return new Object[]{204, null};
                default:
                    return error(405);
            }
        }
        return error(404);
    }

    private String resolveList(String id) {
        if ("@default".equals(id)) {
            return mTaskLists.isEmpty() ? null : mTaskLists.keySet().iterator().next();
        }
        return id;
    }

    private JsonObject insertTaskList(JsonObject body) {
        JsonObject list = new JsonObject();
        String id = newId("L");
        list.addProperty("kind", "tasks#taskList");
        list.addProperty("id", id);
        list.addProperty("title", body.has("title") && !body.get("title").isJsonNull()
                ? body.get("title").getAsString() : "");
        // selfLink is a relative path here, whereas the real service returns an absolute URL.
        list.addProperty("selfLink", "tasks/v1/users/@me/lists/" + id);
        touch(list);
        mTaskLists.put(id, list);
        mTasks.put(id, new LinkedHashMap<String, JsonObject>());
        return list.deepCopy();
    }

    private JsonObject insertTask(String listId, JsonObject body, String parent) {
        Map<String, JsonObject> tasks = mTasks.get(listId);
        JsonObject task = new JsonObject();
        String id = newId("T");
        task.addProperty("kind", "tasks#task");
        task.addProperty("id", id);
        for (Map.Entry<String, JsonElement> field : body.entrySet()) {
            if (!field.getValue().isJsonNull() && !field.getKey().equals("id") && !field.getKey().equals("kind")) {
                task.add(field.getKey(), field.getValue());
            }
        }
        if (!task.has("status")) {
            task.addProperty("status", "needsAction");
        }
        if (parent != null && !parent.isEmpty()) {
            task.addProperty("parent", parent);
        }
        task.addProperty("position", String.format(Locale.US, "%020d", tasks.size()));
        task.addProperty("selfLink", "tasks/v1/lists/" + listId + "/tasks/" + id);
        touch(task);
        tasks.put(id, task);
        return task.deepCopy();
    }

    /** tasks.list: updatedMin, showDeleted, showHidden, showCompleted, maxResults, pageToken. */
    private JsonObject listTasks(Map<String, JsonObject> tasks, Map<String, String> query) {
        // dueMin, dueMax, completedMin and completedMax, which the real tasks.list accepts, are
        // not read here.
        long updatedMin = query.containsKey("updatedMin") ? parseRfc3339(query.get("updatedMin")) : Long.MIN_VALUE;
        boolean showDeleted = "true".equals(query.get("showDeleted"));
        boolean showHidden = "true".equals(query.get("showHidden"));
        boolean showCompleted = !"false".equals(query.get("showCompleted"));
        int maxResults = query.containsKey("maxResults") ? Integer.parseInt(query.get("maxResults")) : 100;
        int start = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken")) : 0;
        List<JsonObject> matching = new ArrayList<>();
        for (JsonObject task : tasks.values()) {
            if (parseRfc3339(string(task, "updated")) < updatedMin) {
                continue;
            }
            if (task.has("deleted") && task.get("deleted").getAsBoolean() && !showDeleted) {
                continue;
            }
            if (task.has("hidden") && task.get("hidden").getAsBoolean() && !showHidden) {
                continue;
            }
            if ("completed".equals(string(task, "status")) && !showCompleted) {
                continue;
            }
            matching.add(task);
        }
        JsonObject result = new JsonObject();
        result.addProperty("kind", "tasks#tasks");
        result.addProperty("etag", "\"" + mLastUpdated + "\"");
        JsonArray items = new JsonArray();
        for (int i = start; i < matching.size() && i < start + maxResults; i++) {
            items.add(matching.get(i).deepCopy());
        }
        result.add("items", items);
        if (start + maxResults < matching.size()) {
            result.addProperty("nextPageToken", Integer.toString(start + maxResults));
        }
        return result;
    }

    private Object[] handleCalendar(String method, List<String> path, JsonObject body) {
        if (path.size() == 1 && path.get(0).equals("colors") && method.equals("GET")) {
            return ok(mColors.deepCopy());
        }
        if (path.size() >= 1 && path.get(0).equals("calendars")) {
            if (path.size() == 1 && method.equals("POST")) {
                JsonObject calendar = new JsonObject();
                String id = newId("c") + "@group.calendar.google.com";
                calendar.addProperty("kind", "calendar#calendar");
                calendar.addProperty("id", id);
                calendar.addProperty("summary", string(body, "summary"));
                calendar.addProperty("timeZone", string(body, "timeZone"));
                calendar.addProperty("etag", "\"" + System.currentTimeMillis() + "\"");
                mCalendars.put(id, calendar);
                JsonObject entry = calendar.deepCopy();
                entry.addProperty("kind", "calendar#calendarListEntry");
                entry.addProperty("accessRole", "owner");
                entry.addProperty("colorId", "1");
                JsonObject first = mColors.getAsJsonObject("calendar").getAsJsonObject("1");
                entry.add("backgroundColor", first.get("background"));
                entry.add("foregroundColor", first.get("foreground"));
                entry.addProperty("selected", true);
                mCalendarList.put(id, entry);
                return ok(calendar.deepCopy());
            }
            if (path.size() == 2) {
                JsonObject calendar = mCalendars.get(path.get(1));
                if (calendar == null) {
                    return error(404);
                }
                if (method.equals("GET")) {
                    return ok(calendar.deepCopy());
                }
                if (method.equals("DELETE")) {
                    mCalendars.remove(path.get(1));
                    mCalendarList.remove(path.get(1));
                    return new Object[]{204, null};
                }
            }
            // Calendars can only be created, fetched and deleted here; a PATCH or PUT on a
            // calendar, which the real API supports, gets 405.
            return error(405);
        }
        // users/me/calendarList/{calendarId}
        if (path.size() == 4 && path.get(0).equals("users") && path.get(2).equals("calendarList")) {
            JsonObject entry = mCalendarList.get(path.get(3));
            if (entry == null) {
                return error(404);
            }
            switch (method) {
                case "GET":
                    return ok(entry.deepCopy());
                case "PATCH":
                case "PUT":
                    if (body != null) {
                        for (Map.Entry<String, JsonElement> field : body.entrySet()) {
                            if (!field.getValue().isJsonNull()) {
                                entry.add(field.getKey(), field.getValue());
                            }
                        }
                        // The real calendarList.patch writes backgroundColor only when
                        // colorRgbFormat=true is in the query; this stub gets no query and always
                        // applies it.
                        if (body.has("backgroundColor") && !body.get("backgroundColor").isJsonNull()) {
                            // The service assigns the palette colour nearest to the one asked for.
                            entry.addProperty("colorId", nearestColorId(body.get("backgroundColor").getAsString()));
                        }
                    }
                    return ok(entry.deepCopy());
                case "DELETE":
                    mCalendarList.remove(path.get(3));
                    return new Object[]{204, null};
                default:
                    return error(405);
            }
        }
        return error(404);
    }

    private String nearestColorId(String hex) {
        int wanted = Integer.parseInt(hex.replace("#", ""), 16);
        String best = "1";
        long bestDistance = Long.MAX_VALUE;
        for (Map.Entry<String, JsonElement> color : mColors.getAsJsonObject("calendar").entrySet()) {
            int rgb = Integer.parseInt(color.getValue().getAsJsonObject().get("background")
                    .getAsString().replace("#", ""), 16);
            long dr = ((rgb >> 16) & 0xFF) - ((wanted >> 16) & 0xFF);
            long dg = ((rgb >> 8) & 0xFF) - ((wanted >> 8) & 0xFF);
            long db = (rgb & 0xFF) - (wanted & 0xFF);
            long distance = dr * dr + dg * dg + db * db;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = color.getKey();
            }
        }
        return best;
    }

    // ------------------------------------------------------------------------------- helpers

    private String newId(String prefix) {
        return prefix + "Mtk" + (mNextId++);
    }

    private void touch(JsonObject item) {
        // Strictly increasing update times, so updatedMin never misses a change.
        long now = Math.max(System.currentTimeMillis(), mLastUpdated + 1);
        mLastUpdated = now;
        item.addProperty("updated", rfc3339(now));
        item.addProperty("etag", "\"" + now + "\"");
    }

    private static String string(JsonObject object, String name) {
        return object != null && object.has(name) && !object.get(name).isJsonNull()
                ? object.get(name).getAsString() : null;
    }

    private static Object[] ok(JsonObject body) {
        return new Object[]{200, body};
    }

    static Object[] error(int code) {
        JsonObject error = new JsonObject();
        JsonObject inner = new JsonObject();
        inner.addProperty("code", code);
        String message = code == 404 ? "Not Found" : code == 401 ? "Invalid Credentials" : "Method Not Allowed";
        inner.addProperty("message", message);
        JsonArray errors = new JsonArray();
        JsonObject reason = new JsonObject();
        reason.addProperty("domain", "global");
        reason.addProperty("reason", code == 404 ? "notFound" : code == 401 ? "authError" : "badRequest");
        reason.addProperty("message", message);
        errors.add(reason);
        inner.add("errors", errors);
        error.add("error", inner);
        return new Object[]{code, error};
    }

    static String rfc3339(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** RFC 3339 with or without fraction and with "Z" or an offset. */
    static long parseRfc3339(String value) {
        if (value == null) {
            return Long.MIN_VALUE;
        }
        return new com.google.api.client.util.DateTime(value).getValue();
    }
}
