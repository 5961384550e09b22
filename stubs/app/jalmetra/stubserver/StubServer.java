// Stands in for the app's servers (its web API, the support relay, the shader cache service and
// the signed storage URLs they hand out): a small HTTP server on this machine that answers every
// request from a file in a folder and records every request, with its body, in that folder.
// As the account server it answers unpaid, whatever the folder holds (see unpaid below).
package app.jalmetra.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers {@code METHOD /a/b} from the file {@code METHOD_a_b} in its folder (every "/" of the
 * path becomes "_", the query is ignored); without that file it answers 404. A response file is
 * the body, sent with status 200 (as JSON when it starts with "{" or "[", else as bytes). A file
 * whose first line is {@code HTTP <status>} sets the status instead, followed by header lines
 * ({@code Name: value}) up to an empty line, and then the body. A HEAD request without a file of
 * its own gets the head of the GET answer; a {@code Range: bytes=a-b} request gets that part of a
 * 200 answer, as 206.
 *
 * <p>The app's web API (paths under /api/) answers unpaid: in its JSON answers every
 * {@code "tier"} reads {@code "none"}, every {@code "trial_available"} false, and every
 * {@code "entitlement"} object {@code {"state":"none"}}, so no folder makes an account paid, opens
 * the trial or grants Optimize.
 *
 * <p>Every request is appended to {@value #LOG} in the folder: the request line, the headers, an
 * empty line, the body and another empty line.
 *
 * <p>Run: {@code java stubs/app/jalmetra/stubserver/StubServer.java <folder> <port>}, with
 * {@code <keystore.p12> <password>} after them to serve https. It listens on 127.0.0.1 only.
 */
public final class StubServer {
    /** The request log's file name in the folder. */
    public static final String LOG = "requests.log";

    private final HttpServer server;
    private final ExecutorService threads;
    private final Path folder;

    private StubServer(HttpServer server, Path folder) {
        this.server = server;
        this.folder = folder;
        threads = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "stub-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(threads);
        server.createContext("/", this::answer);
    }

    /**
     * Starts serving [folder] on [port] of 127.0.0.1 (0 takes a free one, see {@link #port()});
     * with [tls] it speaks https.
     */
    public static StubServer start(Path folder, int port, SSLContext tls) throws IOException {
        Files.createDirectories(folder);
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        HttpServer server;
        if (tls == null) {
            server = HttpServer.create(address, 0);
        } else {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            server = https;
        }
        StubServer stub = new StubServer(server, folder);
        server.start();
        return stub;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        threads.shutdownNow();
    }

    /** The response file's name for a request. */
    public static String fileName(String method, String path) {
        return method + path.replace('/', '_').replace('\\', '_');
    }

    private void answer(HttpExchange exchange) throws IOException {
        try (exchange) {
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            record(exchange, body);
            String path = exchange.getRequestURI().getRawPath();
            Path file = folder.resolve(fileName(exchange.getRequestMethod(), path));
            // A HEAD without a file of its own answers with the head of the GET answer.
            boolean head = exchange.getRequestMethod().equals("HEAD") && !Files.isRegularFile(file);
            if (head) file = folder.resolve(fileName("GET", path));
            if (!Files.isRegularFile(file)) {
                send(exchange, 404, new byte[0]);
                return;
            }
            byte[] content = Files.readAllBytes(file);
            int status = 200;
            int start = 0;
            if (startsWith(content, "HTTP ")) {
                // The head: a status line, header lines, then an empty line before the body.
                int lineEnd = lineEnd(content, 0);
                status = Integer.parseInt(text(content, 5, lineEnd).trim());
                start = next(content, lineEnd);
                while (start < content.length) {
                    int end = lineEnd(content, start);
                    String line = text(content, start, end);
                    start = next(content, end);
                    if (line.isEmpty()) break;
                    int colon = line.indexOf(':');
                    exchange.getResponseHeaders().add(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
            }
            byte[] answer = unpaid(path, java.util.Arrays.copyOfRange(content, start, content.length));
            // A byte range ("Range: bytes=a-b", b optional) of a whole answer is sent as 206.
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (status == 200 && range != null && range.startsWith("bytes=")) {
                String[] bounds = range.substring(6).split("-", 2);
                int from = Integer.parseInt(bounds[0].trim());
                int to = bounds[1].isBlank() ? answer.length - 1 : Math.min(Integer.parseInt(bounds[1].trim()), answer.length - 1);
                exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + answer.length);
                answer = java.util.Arrays.copyOfRange(answer, from, to + 1);
                status = 206;
            }
            if (head) {
                exchange.getResponseHeaders().add("Content-Length", String.valueOf(answer.length));
                exchange.sendResponseHeaders(status, -1);
                return;
            }
            if (!exchange.getResponseHeaders().containsKey("Content-Type")) {
                String first = new String(answer, StandardCharsets.UTF_8).stripLeading();
                boolean json = first.startsWith("{") || first.startsWith("[");
                exchange.getResponseHeaders().add("Content-Type", json ? "application/json" : "application/octet-stream");
            }
            send(exchange, status, answer);
        }
    }

    /** [answer] of the web API with no paid tier, no available trial and no granted entitlement. */
    private static byte[] unpaid(String path, byte[] answer) {
        String text = new String(answer, StandardCharsets.UTF_8);
        if (!path.startsWith("/api/") || !text.stripLeading().startsWith("{")) return answer;
        text = text.replaceAll("\"tier\"\\s*:\\s*\"(?:[^\"\\\\]|\\\\.)*\"", "\"tier\":\"none\"")
            .replaceAll("\"trial_available\"\\s*:\\s*(?:true|\"(?i:true)\")", "\"trial_available\":false");
        // An entitlement object, nested objects included, is replaced whole.
        StringBuilder out = new StringBuilder();
        java.util.regex.Matcher entitlement = java.util.regex.Pattern.compile("\"entitlement\"\\s*:\\s*\\{").matcher(text);
        int from = 0;
        while (entitlement.find(from)) {
            int end = entitlement.end();
            int depth = 1;
            boolean quoted = false;
            for (; end < text.length() && depth > 0; end++) {
                char c = text.charAt(end);
                if (quoted) {
                    if (c == '\\') end++;
                    else if (c == '"') quoted = false;
                } else if (c == '"') quoted = true;
                else if (c == '{') depth++;
                else if (c == '}') depth--;
            }
            out.append(text, from, entitlement.start()).append("\"entitlement\":{\"state\":\"none\"}");
            from = end;
        }
        return out.append(text.substring(from)).toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, byte[] answer) throws IOException {
        // -1 tells the server that no body follows.
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        if (answer.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        }
    }

    private void record(HttpExchange exchange, byte[] body) throws IOException {
        StringBuilder head = new StringBuilder();
        head.append(exchange.getRequestMethod()).append(' ').append(exchange.getRequestURI()).append('\n');
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            for (String value : header.getValue()) head.append(header.getKey()).append(": ").append(value).append('\n');
        }
        head.append('\n');
        // One request at a time, so the entries of parallel requests do not interleave.
        synchronized (StubServer.class) {
            try (OutputStream out = new FileOutputStream(folder.resolve(LOG).toFile(), true)) {
                out.write(head.toString().getBytes(StandardCharsets.UTF_8));
                out.write(body);
                out.write("\n\n".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private static boolean startsWith(byte[] content, String prefix) {
        byte[] p = prefix.getBytes(StandardCharsets.US_ASCII);
        if (content.length < p.length) return false;
        for (int i = 0; i < p.length; i++) if (content[i] != p[i]) return false;
        return true;
    }

    private static int lineEnd(byte[] content, int from) {
        int i = from;
        while (i < content.length && content[i] != '\n') i++;
        return i;
    }

    private static int next(byte[] content, int lineEnd) {
        return Math.min(lineEnd + 1, content.length);
    }

    private static String text(byte[] content, int from, int to) {
        return new String(content, from, to - from, StandardCharsets.UTF_8).replace("\r", "");
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2 && args.length != 4) {
            System.err.println("usage: StubServer <folder> <port> [<keystore.p12> <password>]");
            System.exit(2);
        }
        SSLContext tls = null;
        if (args.length == 4) {
            char[] password = args[3].toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(args[2])) {
                keys.load(in, password);
            }
            KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            managers.init(keys, password);
            tls = SSLContext.getInstance("TLS");
            tls.init(managers.getKeyManagers(), null, null);
        }
        Path folder = Paths.get(args[0]).toAbsolutePath();
        StubServer stub = start(folder, Integer.parseInt(args[1]), tls);
        System.out.println("Serving " + folder + " on " + (tls == null ? "http" : "https") + "://127.0.0.1:" + stub.port());
    }
}
