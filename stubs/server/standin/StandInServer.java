package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static standin.StandInData.obj;
import static standin.StandInData.of;
import static standin.StandInData.s;

/**
 * Stands in for the company's API server, which cannot be had here: its REST API under /v1/client/, its socket.io
 * notification node, and, at the root of the same base URL, the Google Maps web services and PayPal REST calls the
 * app makes directly. Everything is answered on 127.0.0.1 from stubs/data/standin-data.json and what the app
 * creates while it runs. Billing (PayPal, Braintree, Instapago) answers unpaid until a test calls setPaid(true).
 *
 * Tests: {@code StandInServer server = StandInServer.start();} then point the app at {@link #baseUrl()}
 * (Config.CSLocalTesting, AppSettings.CSLocalTestingApiURL, CSGoogleMapsApiURL, CSPayPalSandboxApiURL,
 * CSPayPalLiveApiURL). Runs: {@code java standin.StandInServer [port]}.
 */
public final class StandInServer {
    private final HttpServer http;
    private final ExecutorService executor;
    private final StandInSocket socket;
    private final StandInData data;
    private final CompanyApi api;
    private final OutsideApis outside;
    private volatile boolean paid;
    private volatile boolean verbose;
    private final List<String> received = new ArrayList<>();

    private StandInServer(int port) throws IOException {
        data = StandInData.load();
        socket = new StandInSocket(freePort());
        api = new CompanyApi(data, this);
        outside = new OutsideApis(data, this);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::exchange);
        http.start();
    }

    /** Starts on an ephemeral port. */
    public static StandInServer start() throws IOException {
        return start(0);
    }

    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port);
    }

    /** "http://127.0.0.1:port/", the value for the app's API, Google and PayPal host settings. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The socket.io port, also given to the app as config node.port (node.host is 127.0.0.1). */
    public int socketPort() {
        return socket.port;
    }

    /** For tests only: whether PayPal approves and Braintree and Instapago accept payments. */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    boolean isPaid() {
        return paid;
    }

    /** Pushes {"name":name,"args":{"message":message,"params":params}} to the connected app, as the dispatch side does. */
    public void pushNotification(String name, String message, String paramsJson) {
        push(name, message, paramsJson == null || paramsJson.isEmpty() ? new JsonObject() : JsonParser.parseString(paramsJson).getAsJsonObject());
    }

    void push(String name, String message, JsonObject params) {
        socket.push(of("name", name, "args", of("message", message, "params", params)));
    }

    /**
     * Does what the dispatch side does to a booking: allocates the driver-to-car entry (when not null), sets the
     * status, and pushes the status's screen notification (accept_job, confirm_job, dow, dap, pob, done,
     * job_cancelled) with its template's message and req_params, when the data file has that template.
     */
    public void setBookingStatus(String idBooking, String status, String idDriverToCar) {
        String[][] names = {{"Allocated", "accept_job"}, {"Confirmed", "confirm_job"}, {"DOW", "dow"}, {"DAP", "dap"},
                {"POB", "pob"}, {"Done", "done"}, {"Cancelled", "job_cancelled"}};
        synchronized (data) {
            api.dispatch(idBooking, status, idDriverToCar);
            for (String[] n : names) {
                JsonObject template = null;
                for (JsonObject t : data.templates) {
                    if (n[0].equals(status) && s(t, "template_name").equals(n[1]) && s(t, "notification_type").equals("screen")) template = t;
                }
                if (template == null) continue;
                Map<String, JsonObject> sources = api.sourcesFor("Booking", idBooking);
                push(n[1], CompanyApi.render(template, sources), CompanyApi.params(template, sources));
            }
        }
    }

    /** For tests, before login: the map providers config map.displayedMap offers, first choice first. */
    public void setDisplayedMap(String... maps) {
        JsonArray list = new JsonArray();
        for (String map : maps) list.add(map);
        synchronized (data) {
            obj(data.config, "map").add("displayedMap", list);
        }
    }

    /** For tests only: config/dispatcher's status; 1 turns automatic dispatch on (the data file has 0). */
    public void setDispatcherStatus(int status) {
        synchronized (data) {
            JsonObject dispatcher = obj(data.file, "dispatcher");
            dispatcher.addProperty("status", status);
            data.file.add("dispatcher", dispatcher);
        }
    }

    /** Every email, SMS and notification the server has sent (confirmation and reset codes among them), oldest first. */
    public List<String> sentMessages() {
        synchronized (data) {
            return new ArrayList<>(data.outbox);
        }
    }

    /** Every request received, oldest first, as "METHOD path body" (the path decoded, without the query). */
    public List<String> received() {
        synchronized (data) {
            return new ArrayList<>(received);
        }
    }

    /** For tests only, before the app reads the config: sets config/public's section.key, e.g. passengerApplication.login_requires_credit_card. */
    public void setConfig(String section, String key, int value) {
        synchronized (data) {
            obj(data.config, section).addProperty(key, value);
        }
    }

    /** How many socket.io clients are connected now. */
    public int socketClientCount() {
        return socket.clients();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        socket.stop();
    }

    /** The config/public records: the data file's config with node pointing at the socket. */
    JsonObject config() {
        JsonObject config = data.config.deepCopy();
        JsonObject node = obj(config, "node");
        node.addProperty("host", "127.0.0.1");
        node.addProperty("port", socket.port);
        config.add("node", node);
        return config;
    }

    private void exchange(HttpExchange ex) {
        int status = 500;
        JsonObject reply;
        Req r = null;
        try {
            r = new Req(ex.getRequestMethod(), ex.getRequestURI(), ex.getRequestHeaders(), StandInData.readAll(ex.getRequestBody()));
            synchronized (data) {
                received.add(r.method + " " + r.path + " " + r.rawBody);
                if (r.path.startsWith("v1/client/") || r.path.equals("v1/global/server_error_reports")) {
                    reply = api.handle(r);
                    status = 200;
                } else if (outside.serves(r.path)) {
                    Object[] answer = outside.handle(r);
                    status = (Integer) answer[0];
                    reply = (JsonObject) answer[1];
                } else if (r.path.equals("standin/push") && r.method.equals("POST")) {
                    JsonObject body = r.bodyOrEmpty(), args = obj(body, "args");
                    push(s(body, "name"), s(args, "message"), obj(args, "params"));
                    reply = of("records", of("pushed", true));
                    status = 200;
                } else {
                    throw new ApiError(404, "No resource " + r.path);
                }
            }
        } catch (ApiError e) {
            status = e.status;
            reply = of("records", of("userMessage", e.getMessage(), "applicationCode", e.applicationCode));
        } catch (RuntimeException | IOException e) {
            status = 500;
            reply = of("records", of("userMessage", "Stand-in server error: " + e));
        }
        if (verbose) System.err.println(status + " " + ex.getRequestMethod() + " " + (r == null ? ex.getRequestURI() : r.path + " " + r.query));
        try {
            byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        } catch (IOException ignored) {
            // the app gave up on the request
        } finally {
            ex.close();
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        }
    }

    /** The start command: {@code java standin.StandInServer [port]}; logs each request until killed. */
    public static void main(String[] args) throws Exception {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        server.verbose = true;
        System.out.println("Stand-in server at " + server.baseUrl() + " (socket.io on port " + server.socketPort() + ")");
        Thread.currentThread().join();
    }
}
