/*
 * Replacement backend: a stand-in for the app's server, which cannot be had.
 * One parsed HTTP request: path, query parameters, a form or JSON body, and the path groups of the
 * route that matched. The app often sends values unencoded (e-mail usernames with '@' or '+') and may
 * repeat the query (hotel stay PUT), so parsing is lenient: a body that starts with '{' or '[' is
 * JSON, any other body a form, unless its content type says it is JSON or multipart.
 */
package cc.ixraria.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Request {
    public final String method;
    public final String path;
    public final Map<String, String> query;
    public final Map<String, String> form = new LinkedHashMap<>();
    public final String body;
    /** The body's bytes as sent (a multipart upload holds binary parts). */
    public final byte[] bytes;
    private final String contentType;
    private String[] args = new String[0];

    Request(HttpExchange exchange) throws IOException {
        method = exchange.getRequestMethod().toUpperCase();
        path = exchange.getRequestURI().getRawPath();
        query = parseForm(exchange.getRequestURI().getRawQuery());
        bytes = exchange.getRequestBody().readAllBytes();
        body = new String(bytes, StandardCharsets.UTF_8);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        contentType = type == null ? "" : type.toLowerCase();
        if (!isJson() && !contentType.startsWith("multipart/") && !contentType.startsWith("application/json"))
            form.putAll(parseForm(body));
    }

    void setArgs(String[] args) {
        this.args = args;
    }

    /** The i-th group (from 1) of the route's path pattern. */
    public String arg(int i) {
        return args[i - 1];
    }

    public int intArg(int i) {
        try {
            return Integer.parseInt(arg(i));
        } catch (NumberFormatException e) {
            throw new Server.Failure(404, "not found");
        }
    }

    /** A parameter from the query, else from the form body; null when absent. */
    public String param(String name) {
        String v = query.get(name);
        return v != null ? v : form.get(name);
    }

    /** A parameter that must be present and not blank, else 400. */
    public String required(String name) {
        String v = param(name);
        if (v == null || v.isBlank())
            throw new Server.Failure(400, "missing parameter " + name);
        return v;
    }

    public boolean isJson() {
        String t = body.stripLeading();
        return t.startsWith("{") || t.startsWith("[");
    }

    /** The body as a JSON object, else 400. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> jsonObject() {
        try {
            Object v = Json.parse(body);
            if (v instanceof Map)
                return (Map<String, Object>) v;
        } catch (IllegalArgumentException e) {
            throw new Server.Failure(400, e.getMessage());
        }
        throw new Server.Failure(400, "a JSON object is required");
    }

    /**
     * The account named by the username and api_key parameters (query or form), else 401 with an
     * empty body, as the original API-key authentication answers.
     */
    public Store.User user(Store store) {
        Store.User user = store.authenticate(param("username"), param("api_key"));
        if (user == null)
            throw new Server.Failure(401, "");
        return user;
    }

    static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty())
            return map;
        // A repeated query ("...&platform=android?version=...") yields a junk value for the key
        // before the '?', which nobody reads; the later keys come out right.
        for (String pair : raw.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            map.put(key, value);
        }
        return map;
    }

    static String decode(String raw) {
        try {
            return URLDecoder.decode(raw, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return raw; // a stray '%' in an unencoded value
        }
    }
}
