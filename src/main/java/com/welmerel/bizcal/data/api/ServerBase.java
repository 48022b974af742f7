package com.welmerel.bizcal.data.api;

/**
 * The one place where the address of an outside server can be pointed elsewhere. Every place that
 * builds a server URL passes its own URL through {@link #url(String)}. Without the system property
 * "bizcal.server.base" the URL comes back unchanged; with it, the scheme and host of the URL are
 * replaced by the property's value and the path and query are kept. For example, with the property
 * "http://localhost:8123", "https://weather-backend.example/weather" becomes
 * "http://localhost:8123/weather".
 */
public final class ServerBase {

    public static final String PROPERTY = "bizcal.server.base";

    private ServerBase() {

    }

    public static String url(String defaultUrl) {
        String base = System.getProperty(PROPERTY);
        if (base == null || base.isEmpty()) {
            return defaultUrl;
        }
        int hostStart = defaultUrl.indexOf("://") + 3;
        int pathStart = defaultUrl.indexOf('/', hostStart);
        String path = pathStart < 0 ? "/" : defaultUrl.substring(pathStart);
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + path;
    }
}
