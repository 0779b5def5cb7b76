/*
 * Runs a small HTTP server on the loopback address with one handler for every path. The handler
 * sends the version-check path to checkVersion and every other path to serveFile, and it closes
 * each exchange when done. checkVersion reads the posted form and picks a line from versions.txt.
 * serveFile maps the request path into www, fills in ${base} in text files and streams other files
 * from an optional start offset. base, quote and send are shared helpers that build URLs, JSON
 * strings and responses.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's own servers (see README), on this machine. It answers the update check
 * from the versions file www/versions.txt and serves the files under www: remote config, banner
 * JSON, images and APKs, with byte ranges for resumed downloads. In .txt and .json files,
 * ${base} becomes this server's address.
 *
 * Run: java stubs/server/stubserver/StandInServer.java [port] [www folder]
 */
public class StandInServer {

    public static HttpServer start(int port, final File www) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                // Only this exact path, with any method, is the update check; everything else,
                // including unknown paths, goes to file serving.
                if (exchange.getRequestURI().getPath().equals("/oss/api/check_android_version/")) {
                    checkVersion(exchange, www);
                } else {
                    serveFile(exchange, www);
                }
            } catch (Exception e) {
                // Any exception becomes a 500 with no body, and the finally block closes the
                // exchange whether or not a response was written.
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    /**
     * Lines of versions.txt: channel, version_code, APK path, description, separated by tabs. A
     * version above the posted version_code of the posted channel is offered as mode 1.
     */
    static void checkVersion(HttpExchange exchange, File www) throws IOException {
        // The body is read as a URL-encoded form; a pair without '=' is dropped, and for a
        // repeated key the last value wins.
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) {
                form.put(URLDecoder.decode(parts[0], "UTF-8"), URLDecoder.decode(parts[1], "UTF-8"));
            }
        }
        // A missing version_code counts as 0, so any listed version is newer; a non-numeric one
        // throws and ends as a 500.
        int postedCode = Integer.parseInt(form.getOrDefault("version_code", "0"));
        String answer = "{\"status_code\":200,\"mode\":0}";
        List<String> lines = Files.readAllLines(new File(www, "versions.txt").toPath(), StandardCharsets.UTF_8);
        for (String line : lines) {
            String[] fields = line.split("\t");
            // A request without a channel matches no line, because equals(null) is false.
            if (line.startsWith("#") || fields.length < 4 || !fields[0].equals(form.get("channel"))) {
                continue;
            }
            int code = Integer.parseInt(fields[1]);
            if (code > postedCode) {
                // If the APK file is missing, size and update_timestamp come out as 0.
                File apk = new File(www, fields[2]);
                answer = "{\"status_code\":200,\"mode\":1,\"app_info\":{\"version_code\":" + code
                        + ",\"size\":" + apk.length()
                        + ",\"update_timestamp\":" + apk.lastModified() / 1000
                        + ",\"channel\":" + quote(fields[0])
                        + ",\"cdn_url\":" + quote(base(exchange) + fields[2])
                        + ",\"description\":" + quote(fields[3]) + "}}";
                // The first matching line in file order wins, even if a later line has a higher
                // code.
                break;
            }
        }
        send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8), "application/json");
    }

    static void serveFile(HttpExchange exchange, File www) throws IOException {
        File file = new File(www, exchange.getRequestURI().getPath()).getCanonicalFile();
        if (!file.getPath().startsWith(www.getCanonicalPath()) || !file.isFile()) {
            send(exchange, 404, new byte[0], "text/plain");
            return;
        }
        String name = file.getName();
        // Text files are sent whole and templated, so byte ranges never apply to them.
        if (name.endsWith(".txt") || name.endsWith(".json")) {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            send(exchange, 200, text.replace("${base}", base(exchange)).getBytes(StandardCharsets.UTF_8),
                    name.endsWith(".json") ? "application/json" : "text/plain");
            return;
        }
        long start = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        // Only the open-ended form "bytes=N-" is honoured; any other Range is ignored and the
        // whole file is sent.
        if (range != null && range.matches("bytes=\\d+-")) {
            start = Long.parseLong(range.substring(6, range.length() - 1));
        }
        // For a 1000-byte file and "bytes=400-", the response is a 206 with Content-Range "bytes
        // 400-999/1000" and a 600-byte body; a start at or past the end falls back to a full 200.
        if (start > 0 && start < file.length()) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (file.length() - 1) + "/" + file.length());
        } else {
            start = 0;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(start > 0 ? 206 : 200, file.length() - start);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }

    private static String base(HttpExchange exchange) {
        // The URL uses the Host header the client sent, so links point back at whatever address
        // the client used.
        return "http://" + exchange.getRequestHeaders().getFirst("Host");
    }

    /** A JSON string, non-ASCII characters escaped. */
    private static String quote(String text) {
        StringBuilder builder = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                builder.append('\\').append(c);
            } else if (c < 0x20 || c > 0x7e) {
                builder.append(String.format("\\u%04x", (int) c));
            } else {
                builder.append(c);
            }
        }
        return builder.append('"').toString();
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        // HttpServer takes -1 to mean no body; any other value is the exact number of bytes that
        // will be written.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        // Without arguments, the server uses port 8642 and a www folder relative to the working
        // directory.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        File www = new File(args.length > 1 ? args[1] : "stubs/server/www");
        start(port, www);
        System.out.println("stand-in server on http://localhost:" + port + " serving " + www.getAbsolutePath());
    }
}
