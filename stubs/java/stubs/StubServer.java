package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the servers that the app and the tracking library talk to, none of which can be
 * reached here. It listens on a loopback port and is reached as the JVM's HTTP proxy, so the host
 * names in the code stay as they are. Content answers come from a data file (stubs/content.json
 * unless the setting "content" names another); images are drawn for each image URL; the stats
 * host gives out sessions and keeps the reports and event batches it receives.
 */
public class StubServer {
    public static final String CATEGORY_HOST = "www.videosite.example";
    public static final String ITEM_HOST = "www.media-site.example";
    public static final String ARTICLE_HOST = "www.dig24.cn";
    public static final String STATS_HOST = "stats.tracking.example";

    private final JSONObject data;
    private final HttpServer server;
    /** Session ids given out, with their times. */
    public final Map<String, Long> sessions = new HashMap<>();
    /** Sessions reported, in order. */
    public final List<String> reports = new ArrayList<>();
    /** Event batches received, each {"time":..., "events":[...]}. */
    public final List<JSONObject> batches = new ArrayList<>();

    /** Starts the server on the data file that the setting "content" names, or the default one. */
    public static StubServer start() throws Exception {
        return new StubServer(System.getProperty("content", "stubs/content.json"));
    }

    public StubServer(String dataFile) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestURI().getHost();
            if (host == null)
                host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.matches(".*\\.(jpg|png|gif)")) {
                String format = path.substring(path.lastIndexOf('.') + 1);
                answer(ex, 200, "image/" + format, image(host + path, format));
                return;
            }
            JSONObject json = host.equals(STATS_HOST) ? stats(path, new String(body, StandardCharsets.UTF_8))
                    : content(host, path, form(ex.getRequestURI().getRawQuery()));
            if (json == null)
                answer(ex, 404, "text/plain", new byte[0]);
            else
                answer(ex, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            answer(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The content hosts' answers, in the shapes the screens read; null for an unknown path or id. */
    private JSONObject content(String host, String path, Map<String, String> query) throws Exception {
        if (host.equals(CATEGORY_HOST) && path.equals("/category/list.dhtml")) {
            JSONArray list = new JSONArray();
            for (JSONObject c : each(data.getJSONArray("categories")))
                list.put(new JSONObject().put("id", c.getString("id")).put("name", c.getString("name")));
            return new JSONObject().put("category", list);
        }
        if (host.equals(ITEM_HOST) && path.equals("/category/detail.dhtml")) {
            JSONObject category = byId(data.getJSONArray("categories"), query.get("id"));
            if (category == null)
                return null;
            JSONArray items = category.getJSONArray("items");
            int size = Integer.parseInt(query.get("pagesize"));
            int from = Integer.parseInt(query.get("pageindex")) * size;
            JSONArray page = new JSONArray();
            for (int i = from; i < Math.min(from + size, items.length()); i++)
                page.put(items.get(i));
            return new JSONObject().put("list", page);
        }
        if (host.equals(ARTICLE_HOST) && path.equals("/content/detail.dhtml")) {
            JSONObject article = byId(data.getJSONArray("articles"), query.get("id"));
            if (article == null)
                return null;
            JSONArray imgs = new JSONArray();
            for (int i = 0; i < article.getJSONArray("imglist").length(); i++)
                imgs.put(new JSONObject().put("imgurl", article.getJSONArray("imglist").getString(i)));
            JSONObject content = new JSONObject().put("title", article.getString("title"))
                    .put("content", article.getString("content")).put("utime", article.getString("utime"));
            return new JSONObject().put("content", content).put("imglist", imgs);
        }
        return null;
    }

    /** The stats host: new sessions, reports of sessions it gave out, and event batches. */
    private JSONObject stats(String path, String body) throws Exception {
        if (path.equals("/session")) {
            String id = UUID.randomUUID().toString();
            long time = System.currentTimeMillis();
            sessions.put(id, time);
            return new JSONObject().put("session", id).put("time", time);
        }
        if (path.equals("/track")) {
            String session = form(body).get("session");
            if (!sessions.containsKey(session))
                return null;
            reports.add(session);
            return new JSONObject();
        }
        if (path.equals("/events")) {
            JSONObject batch = new JSONObject(body);
            // A batch without its time or its events is refused.
            batch.getLong("time");
            batch.getJSONArray("events");
            batches.add(batch);
            return new JSONObject();
        }
        return null;
    }

    /** A picture of its own for each URL: a field and a band in colours drawn from the URL. */
    private static byte[] image(String url, String format) throws IOException {
        int hash = url.hashCode();
        BufferedImage img = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(hash & 0xFFFFFF));
        g.fillRect(0, 0, 200, 150);
        g.setColor(new Color(~hash & 0xFFFFFF));
        g.fillRect(0, 100, 200, 50);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    private static JSONObject byId(JSONArray array, String id) throws Exception {
        for (JSONObject o : each(array))
            if (o.getString("id").equals(id))
                return o;
        return null;
    }

    private static List<JSONObject> each(JSONArray array) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++)
            list.add(array.getJSONObject(i));
        return list;
    }

    private static Map<String, String> form(String text) {
        Map<String, String> map = new HashMap<>();
        if (text != null && !text.isEmpty())
            for (String pair : text.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        return map;
    }

    private static void answer(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
