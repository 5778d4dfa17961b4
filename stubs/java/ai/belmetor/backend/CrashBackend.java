// Stand-in for the crash backend, which is not in this project. It takes an NDK crash report at
// POST /crashes/ndk and answers a new id {"id": ...}; then that crash's logs at
// POST /crashes/{id}/state_logs and its multipart attachments at POST /crashes/{id}/attachments.
// An unknown id gets 404; once more reports than the limit arrive within the period, a report gets
// 429 with the period in Retry-After. It keeps what it got in memory and prints one line per request.
//
//   java -cp target/classes ai.belmetor.backend.CrashBackend [port] [limit] [periodSeconds]
package ai.belmetor.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CrashBackend {

    /** What one crash brought: its report, its logs and the file names of its attachments. */
    public static final class Crash {
        public final String report;
        public volatile String logs;
        public final List<String> attachments = new ArrayList<>();

        Crash(String report) {
            this.report = report;
        }
    }

    private static final Pattern CRASH_PART = Pattern.compile("/crashes/([^/]+)/(state_logs|attachments)");
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

    public final Map<String, Crash> crashes = new ConcurrentHashMap<>();
    private final Deque<Long> reportTimes = new ArrayDeque<>();
    private final int limit;
    private final int periodSeconds;
    private final HttpServer server;

    public CrashBackend(int port, int limit, int periodSeconds) throws IOException {
        this.limit = limit;
        this.periodSeconds = periodSeconds;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized boolean rateLimited() {
        long now = System.currentTimeMillis();
        while (!reportTimes.isEmpty() && reportTimes.peekFirst() <= now - periodSeconds * 1000L) {
            reportTimes.pollFirst();
        }
        if (reportTimes.size() >= limit) return true;
        reportTimes.addLast(now);
        return false;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher part = CRASH_PART.matcher(path);
        int status;
        String answer = "";
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
        } else if (path.equals("/crashes/ndk")) {
            if (rateLimited()) {
                status = 429;
                exchange.getResponseHeaders().add("Retry-After", String.valueOf(periodSeconds));
            } else {
                String id = UUID.randomUUID().toString();
                crashes.put(id, new Crash(body));
                status = 200;
                answer = "{\"id\":\"" + id + "\"}";
            }
        } else if (part.matches() && crashes.containsKey(part.group(1))) {
            Crash crash = crashes.get(part.group(1));
            if (part.group(2).equals("state_logs")) {
                crash.logs = body;
            } else {
                Matcher file = FILE_NAME.matcher(body);
                synchronized (crash.attachments) {
                    crash.attachments.add(file.find() ? file.group(1) : "");
                }
            }
            status = 200;
            answer = "{}";
        } else {
            status = 404;
        }
        System.out.println("crash-backend: " + exchange.getRequestMethod() + " " + path + " (" + body.length() + " bytes) -> " + status + " " + answer);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int limit = args.length > 1 ? Integer.parseInt(args[1]) : 100;
        int period = args.length > 2 ? Integer.parseInt(args[2]) : 60;
        CrashBackend backend = new CrashBackend(port, limit, period);
        System.out.println("crash-backend: listening on http://localhost:" + backend.getPort()
                + " (at most " + limit + " reports per " + period + " s)");
    }
}
