package updateserver;

import com.netease.yofun.network.HubServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

/**
 * Stand-in for the game's update server and the hub's server (stubs/), on this machine at the
 * port of update_url in the app's server.properties. GET serves the files of a folder (a .json
 * file, the version file, goes out Base64-encoded as the app's ConfigCodec reads it; ranges are
 * ignored); POST /api/v1/... is answered by HubServer; any other POST is a report, taken and
 * printed.
 */
public class StubServer {
    public static HttpServer start(final File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port()), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                handle(folder, exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    static int port() throws IOException {
        Properties settings = new Properties();
        try (InputStream in = StubServer.class.getResourceAsStream("/assets/server.properties")) {
            settings.load(in);
        }
        return URI.create(settings.getProperty("update_url")).getPort();
    }

    static void handle(File folder, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("POST".equals(exchange.getRequestMethod())) {
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            if (path.startsWith("/api/v1/")) {
                Map<String, String> headers = new HashMap<>();
                for (String name : exchange.getRequestHeaders().keySet()) {
                    headers.put(name, exchange.getRequestHeaders().getFirst(name));
                }
                send(exchange, 200, HubServer.answer(path, headers, body).getBytes(StandardCharsets.UTF_8));
            } else {
                System.out.println("[update server] report " + path + " " + body);
                send(exchange, 200, "ok".getBytes(StandardCharsets.UTF_8));
            }
            return;
        }
        File file = new File(folder, path);
        if (!file.isFile() || !file.getCanonicalPath().startsWith(folder.getCanonicalPath())) {
            send(exchange, 404, new byte[0]);
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        if (file.getName().endsWith(".json")) {
            data = Base64.getEncoder().encode(data);
        }
        send(exchange, 200, data);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, int code, byte[] data) throws IOException {
        exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        }
    }

    // java updateserver.StubServer [folder]: serves the folder (default stubs/update-files)
    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 0 ? args[0] : "stubs/update-files");
        start(folder);
        System.out.println("[update server] serving " + folder.getAbsolutePath() + " on port " + port());
    }
}
