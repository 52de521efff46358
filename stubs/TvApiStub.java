// Stand-in for the TV API, a server that can't be had here. From the project root:
//   java stubs/TvApiStub.java [port]   (default 8080, on localhost; prints each request)
// From stubs/channels.txt it serves GET /channels, GET /epg/{slug} (the programmes from the one on air
// onward; 404 for an unknown slug or one with no schedule) and GET /stream/{slug}.m3u8 (a short HLS playlist).
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.util.List;
import java.util.StringJoiner;

public class TvApiStub {
    public static void main(String[] args) throws Exception {
        // id|title|slug|genres, comma-separated|schedule: "HH:mm title" entries from 00:00, ';'-separated
        List<String[]> channels = Files.readAllLines(Path.of("stubs/channels.txt")).stream().map(l -> l.split("\\|", -1)).toList();
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath(), body = null;
            System.out.println(ex.getRequestMethod() + " " + path);
            if (path.equals("/channels")) {
                StringJoiner items = new StringJoiner(",", "{\"items\":[", "]}");
                for (String[] c : channels) {
                    items.add(String.format("{\"id\":%s,\"title\":\"%s\",\"slug\":\"%s\",\"genres\":[\"%s\"],\"streamUrl\":\"http://%s/stream/%s.m3u8\"}",
                            c[0], c[1], c[2], c[3].replace(",", "\",\""), ex.getRequestHeaders().getFirst("Host"), c[2]));
                }
                body = items.toString();
            } else if (path.startsWith("/epg/")) {
                for (String[] c : channels) if (c[2].equals(path.substring(5)) && !c[4].isEmpty()) body = epg(c[4].split(";"));
            } else if (path.startsWith("/stream/") && path.endsWith(".m3u8")) {
                body = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\n" + path.substring(8).replace(".m3u8", "-0.ts") + "\n#EXT-X-ENDLIST\n";
            }
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", path.endsWith(".m3u8") ? "application/vnd.apple.mpegurl" : "application/json; charset=utf-8");
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.start();
        System.out.println("TV API stand-in on http://localhost:" + port + "/");
    }

    /** Each programme ends where the next starts, the last at midnight; those already over are left out. */
    static String epg(String[] schedule) {
        String now = String.format("%tR", LocalTime.now());
        StringJoiner out = new StringJoiner(",", "{\"programs\":[", "]}");
        for (int i = 0; i < schedule.length; i++) {
            String end = i + 1 < schedule.length ? schedule[i + 1].substring(0, 5) : "24:00";
            if (end.compareTo(now) > 0) {
                out.add(String.format("{\"title\":\"%s\",\"start\":\"%s\",\"end\":\"%s\"}", schedule[i].substring(6), schedule[i].substring(0, 5), end));
            }
        }
        return out.toString();
    }
}
