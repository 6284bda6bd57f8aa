/*
 * Stand-in for the app's API server, which is not part of this project: a small working server on
 * this machine that answers from its own data file (stubs/server/data.json) and serves the files
 * in stubs/server/files/. It answers the app data (the app list, the update offer, the ad
 * settings and meta_data, which names the remote resource ranges, sent as a JSON string), the
 * picture list page by page, and the search over tag names. Paths in the data file that are not
 * whole URLs are answered as URLs on this server.
 *
 * Start: java -cp <classes and gson> server.ApiServer [port [data file [files folder]]]
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ApiServer {
    private final JsonObject data;
    private final File filesFolder;

    private ApiServer(File dataFile, File filesFolder) throws IOException {
        this.data = JsonParser.parseString(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        this.filesFolder = filesFolder.getCanonicalFile();
    }

    /** Starts the server on 127.0.0.1 at the port (0 for any free one); stop() ends it. */
    public static HttpServer start(int port, File dataFile, File filesFolder) throws IOException {
        final ApiServer api = new ApiServer(dataFile, filesFolder);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                api.answer(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        File data = new File(args.length > 1 ? args[1] : "stubs/server/data.json");
        File files = new File(args.length > 2 ? args[2] : "stubs/server/files");
        HttpServer server = start(port, data, files);
        System.out.println("API server on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        Map<String, String> params = params(exchange);
        if (path.equals("/api/app_data")) {
            sendJson(exchange, appData(base));
        } else if (path.equals("/api/quotes")) {
            sendJson(exchange, page(base, null, number(params.get("page"))));
        } else if (path.equals("/api/search")) {
            sendJson(exchange, page(base, params.get("text"), number(params.get("page"))));
        } else if (path.startsWith("/files/")) {
            File file = new File(filesFolder, path.substring("/files/".length())).getCanonicalFile();
            if (file.isFile() && file.getPath().startsWith(filesFolder.getPath() + File.separator)) {
                send(exchange, 200, file.getName().endsWith(".png") ? "image/png" : "application/octet-stream", Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The app data, with the icons' addresses on this server and meta_data as a string. */
    private JsonObject appData(String base) {
        JsonObject app = data.getAsJsonObject("app").deepCopy();
        for (JsonElement entry : app.getAsJsonArray("appDatas")) {
            JsonObject appData = entry.getAsJsonObject();
            appData.addProperty("app_icon_url", url(base, appData.get("app_icon_url").getAsString()));
        }
        app.addProperty("meta_data", new Gson().toJson(app.get("meta_data")));
        return app;
    }

    /**
     * Page page (from 1) of the pictures, quote_par_page to a page; with a search text only the
     * pictures that have a tag containing it, in any case.
     */
    private JsonObject page(String base, String text, int page) {
        int perPage = data.get("quote_par_page").getAsInt();
        JsonArray matches = new JsonArray();
        for (JsonElement entry : data.getAsJsonArray("quotes")) {
            JsonObject quote = entry.getAsJsonObject();
            JsonArray tags = new JsonArray();
            boolean matched = text == null;
            for (JsonElement tag : quote.getAsJsonArray("tags")) {
                JsonObject tagData = new JsonObject();
                tagData.addProperty("tag_name", tag.getAsString());
                tags.add(tagData);
                matched |= text != null && tag.getAsString().toLowerCase(Locale.ROOT).contains(text.trim().toLowerCase(Locale.ROOT));
            }
            if (matched) {
                JsonObject quoteData = new JsonObject();
                quoteData.addProperty("quote_url", url(base, quote.get("picture").getAsString()));
                quoteData.add("tagsData", tags);
                matches.add(quoteData);
            }
        }
        JsonArray pageData = new JsonArray();
        for (int i = (Math.max(page, 1) - 1) * perPage; i < matches.size() && i < Math.max(page, 1) * perPage; i++) {
            pageData.add(matches.get(i));
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("statuscode", true);
        answer.addProperty("quote_par_page", perPage);
        answer.add("quotesData", pageData);
        return answer;
    }

    private static String url(String base, String path) {
        return path.startsWith("http://") || path.startsWith("https://") ? path : base + path;
    }

    private static int number(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /** The query's and the posted form's parameters. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        String form;
        try (InputStream in = exchange.getRequestBody()) {
            form = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (String pair : ((query == null ? "" : query) + "&" + form).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                params.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static void sendJson(HttpExchange exchange, JsonObject json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
