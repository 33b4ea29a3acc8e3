/*
 * Replacement backend: a stand-in for the app's server, which cannot be had.
 * A small HTTP server on the JDK's com.sun.net.httpserver that does the backend's work in memory.
 * The app reaches it through the system property ixraria.server (util.ApiHelper replaces the scheme
 * and host of every URL with it), so only paths matter here; the version, platform and from
 * parameters are ignored. Each API file (Accounts, Trips, ...) adds its routes in the constructor.
 *
 *   java -cp <classes> cc.ixraria.server.Server [port]     (default port 8765)
 */
package cc.ixraria.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Server {
    /** Answers one request; Request.arg(i) holds the groups of the route's path pattern. */
    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    /** Thrown by a handler to answer with a status and a plain-text body. */
    public static final class Failure extends RuntimeException {
        final int status;

        public Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply json(int status, Object value) {
            return new Reply(status, "application/json; charset=utf-8",
                    Json.write(value).getBytes(StandardCharsets.UTF_8));
        }

        public static Reply text(int status, String text) {
            return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        public static Reply empty(int status) {
            return new Reply(status, null, new byte[0]);
        }

        public Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    private record Route(String method, Pattern path, Handler handler) {
    }

    private final List<Route> routes = new ArrayList<>();
    private final Store store = new Store();
    private final HttpServer http;
    private final ExecutorService executor;
    boolean log;

    private Server(int port) throws IOException {
        Accounts.addRoutes(this, store);
        Trips.addRoutes(this, store);
        Users.addRoutes(this, store);
        ItineraryJobs.addRoutes(this, store);
        Lookups.addRoutes(this, store);
        RefData.addRoutes(this, store);
        Messages.addRoutes(this, store);
        Places.addRoutes(this, store);
        Imports.addRoutes(this, store);
        Events.addRoutes(this, store);

        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "replacement-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::dispatch);
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free port. */
    public static Server start(int port) {
        try {
            Server server = new Server(port);
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the server on port " + port, e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The server's state, for tests that check what a screen stored. */
    public Store store() {
        return store;
    }

    /** Adds a route; the path is a regular expression over the whole raw path. */
    void route(String method, String pathRegex, Handler handler) {
        routes.add(new Route(method, Pattern.compile(pathRegex), handler));
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request(exchange);
            reply = answer(request);
            if (log)
                System.out.println(request.method + " " + exchange.getRequestURI() + " -> " + reply.status);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.text(500, String.valueOf(e));
        }
        for (Map.Entry<String, String> h : reply.headers.entrySet())
            exchange.getResponseHeaders().set(h.getKey(), h.getValue());
        if (reply.contentType != null)
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        boolean noBody = reply.body.length == 0 || reply.status == 204 || "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(reply.status, noBody ? -1 : reply.body.length);
        if (!noBody) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
        exchange.close();
    }

    private Reply answer(Request request) throws Exception {
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher m = route.path().matcher(request.path);
            if (!m.matches())
                continue;
            pathKnown = true;
            if (!route.method().equals(request.method))
                continue;
            String[] args = new String[m.groupCount()];
            for (int i = 0; i < args.length; i++)
                args[i] = m.group(i + 1);
            request.setArgs(args);
            try {
                synchronized (store) {
                    return route.handler().handle(request);
                }
            } catch (Failure f) {
                return Reply.text(f.status, f.getMessage());
            }
        }
        return pathKnown ? Reply.text(405, "method not allowed") : Reply.text(404, "not found");
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Server server = start(port);
        server.log = true;
        System.out.println(server.url());
    }
}
