// Stand-in for the game's update and push servers (they are not part of this project): a plain
// HTTP server on 127.0.0.1. Files put into its folder are served as they are, byte ranges included
// (the version file and the APK). GET /push?id=ID answers "<seconds>&&&note&&&note" with the notes
// queued for that id, or "<seconds>" alone when none wait.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameServer {

    private final HttpServer server;
    private final File folder;
    private final Map<String, List<String>> notes = new HashMap<>();
    private int pollSeconds = 60;

    public GameServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/push", this::push);
        server.createContext("/", this::file);
        server.start();
    }

    /** The base URL, ending in "/". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public synchronized void queueNote(String id, String note) {
        notes.computeIfAbsent(id, k -> new ArrayList<>()).add(note);
    }

    public void setPollSeconds(int seconds) {
        pollSeconds = seconds;
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void push(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        String id = query != null && query.startsWith("id=") ? query.substring(3) : "";
        StringBuilder body = new StringBuilder(String.valueOf(pollSeconds));
        List<String> waiting = notes.remove(id);
        if (waiting != null) {
            for (String note : waiting) {
                body.append("&&&").append(note);
            }
        }
        send(ex, 200, body.toString().getBytes(StandardCharsets.UTF_8), 0);
    }

    private void file(HttpExchange ex) throws IOException {
        File f = new File(folder, ex.getRequestURI().getPath().substring(1));
        if (!f.isFile()) {
            send(ex, 404, "not found".getBytes(StandardCharsets.UTF_8), 0);
            return;
        }
        byte[] data = Files.readAllBytes(f.toPath());
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] ends = range.substring(6).split("-", 2);
            int from = Math.min(Integer.parseInt(ends[0]), data.length);
            int to = ends[1].isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(ends[1]), data.length - 1);
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
            send(ex, 206, data, from, Math.max(to + 1, from));
        } else {
            send(ex, 200, data, 0);
        }
    }

    private static void send(HttpExchange ex, int status, byte[] data, int from) throws IOException {
        send(ex, status, data, from, data.length);
    }

    private static void send(HttpExchange ex, int status, byte[] data, int from, int to) throws IOException {
        ex.sendResponseHeaders(status, to - from == 0 ? -1 : to - from);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data, from, to - from);
        }
    }
}
