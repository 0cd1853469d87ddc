// Stand-in for the IPTV server, which can't be had here: the item API, /api/account-alert, /api/progress
// and the media playlists, served on loopback from a data folder with the JDK's HTTP server.
// Start (settings as -D properties): java -Dport=8080 -Ddata=stubs/server/data -Dcookie=sessao=demo stubs/server/IptvServer.java
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class IptvServer {
    private static final Pattern ITEM = Pattern.compile("/api/items/([\\w-]+)/(\\d+)"), MEDIA = Pattern.compile("/media/([\\w.-]+)");
    /** Saved positions by "source/id". */
    public final Map<String, Long> progress = new ConcurrentHashMap<>();
    /** Each request as printed: method, path and the form of a POST. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer http;
    private final Path data;
    private final String cookie;

    public IptvServer(int port, Path data, String cookie) throws IOException {
        this.data = data;
        this.cookie = cookie;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        IptvServer server = new IptvServer(Integer.getInteger("port", 8080), Path.of(System.getProperty("data", "stubs/server/data")), System.getProperty("cookie", "sessao=demo"));
        System.out.println("IPTV server stand-in on http://127.0.0.1:" + server.port());
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
        String form = method.equals("POST") ? new String(ex.getRequestBody().readAllBytes(), UTF_8) : "";
        String line = method + " " + path + (form.isEmpty() ? "" : " " + form);
        requests.add(line);
        System.out.println(line);
        Matcher item = ITEM.matcher(path), media = MEDIA.matcher(path);
        Path itemFile = item.matches() ? data.resolve("items/" + item.group(1) + "/" + item.group(2) + ".json") : null;
        Path mediaFile = media.matches() ? data.resolve("media/" + media.group(1)) : null;
        int status = 200;
        String type = "application/json", body;
        if (itemFile != null && Files.isRegularFile(itemFile)) {
            body = Files.readString(itemFile).trim()
                    .replaceFirst("\"url\"\\s*:\\s*\"/", "\"url\":\"http://" + ex.getRequestHeaders().getFirst("Host") + "/");
            body = body.substring(0, body.lastIndexOf('}')) + ",\"progress_position_ms\":" + progress.getOrDefault(item.group(1) + "/" + item.group(2), 0L) + "}";
        } else if (path.equals("/api/account-alert")) {
            body = Files.isRegularFile(data.resolve("alert.json")) ? Files.readString(data.resolve("alert.json")) : "{\"show\":false}";
        } else if (path.equals("/api/progress") && method.equals("POST")) {
            Map<String, String> fields = new HashMap<>();
            for (String pair : form.split("&")) { String[] kv = pair.split("=", 2); fields.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : ""); }
            if (!cookie.equals(ex.getRequestHeaders().getFirst("Cookie"))) { status = 401; body = "{\"error\":\"unauthorized\"}"; }
            else { progress.put(fields.get("source") + "/" + fields.get("item_id"), Long.parseLong(fields.get("position_ms"))); body = "{\"ok\":true}"; }
        } else if (mediaFile != null && Files.isRegularFile(mediaFile)) {
            type = "application/vnd.apple.mpegurl";
            body = Files.readString(mediaFile);
        } else {
            status = 404;
            body = "{\"error\":\"not found\"}";
        }
        byte[] bytes = body.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }
}
