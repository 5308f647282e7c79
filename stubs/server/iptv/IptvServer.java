/*
 * Stand-in for the servers that these machines lack: the IPTV provider, its MAC portal and the
 * update server, in one small HTTP server on 127.0.0.1. It serves FOLDER's files as they are (M3U
 * lists, MAC lists, the update folder); get.php answers the playlist of a user whose password
 * matches; portal.php is the MAC portal, computed from FOLDER/iptv.json:
 *   {"users": [{"username", "password", "playlist"}], "max_page_items": N,
 *    "accounts": [{"mac", "expire_billing_date"}],
 *    "groups": {"itv"|"vod"|"series"|"radio": [group...]},
 *    "channels": {"itv"|...: [{"id", "name", "cmd", "genre_id", ...}]},
 *    "epg": {"CHANNEL_ID": [{"name", "t_time", "t_time_to", "descr"}]}}
 * Start: java -cp GSON_JAR stubs/server/iptv/IptvServer.java FOLDER PORT
 */
package iptv;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class IptvServer {
    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("IPTV server on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Port 0 takes a free port. */
    public static HttpServer start(File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        Map<String, String> macByToken = new ConcurrentHashMap<>();
        server.createContext("/", exchange -> {
            try {
                String path = exchange.getRequestURI().getPath();
                Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
                if (path.endsWith("/get.php")) {
                    playlist(exchange, folder, query);
                } else if (path.endsWith("/portal.php")) {
                    portal(exchange, folder, query, macByToken);
                } else {
                    File file = new File(folder, path);
                    if (file.isFile() && file.getCanonicalPath().startsWith(folder.getCanonicalPath()))
                        send(exchange, 200, Files.readAllBytes(file.toPath()));
                    else
                        send(exchange, 404, "not found");
                }
            } catch (Exception e) {
                send(exchange, 500, e.toString());
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    /**
     * The stub ignores every query parameter except username and password, so the same stored file
     * comes back whatever list format the request names.
     */
    private static void playlist(HttpExchange exchange, File folder, Map<String, String> query) throws IOException {
        for (JsonElement user : data(folder).getAsJsonArray("users")) {
            JsonObject account = user.getAsJsonObject();
            if (account.get("username").getAsString().equals(query.get("username"))
                    && account.get("password").getAsString().equals(query.get("password"))) {
                send(exchange, 200, Files.readAllBytes(new File(folder, account.get("playlist").getAsString()).toPath()));
                return;
            }
        }
        send(exchange, 401, "wrong user or password");
    }

    private static void portal(HttpExchange exchange, File folder, Map<String, String> query, Map<String, String> macByToken) throws IOException {
        JsonObject data = data(folder);
        String mac = cookieMac(exchange.getRequestHeaders().getFirst("Cookie"));
        JsonObject account = null;
        for (JsonElement element : data.getAsJsonArray("accounts")) {
            if (element.getAsJsonObject().get("mac").getAsString().equals(mac))
                account = element.getAsJsonObject();
        }
        if (account == null) {
            send(exchange, 403, "unknown MAC");
            return;
        }

        String type = query.getOrDefault("type", "");
        String action = query.getOrDefault("action", "");
        JsonElement js;
        if (action.equals("handshake")) {
            String token = UUID.randomUUID().toString();
            macByToken.put(token, mac);
            JsonObject answer = new JsonObject();
            answer.addProperty("token", token);
            js = answer;
        } else {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization == null || !mac.equals(macByToken.get(authorization.replaceFirst("^Bearer ", "")))) {
                send(exchange, 401, "unknown token");
                return;
            }
            switch (action) {
                case "get_profile":
                    js = account;
                    break;
                case "get_genres":
                case "get_categories":
                    js = member(data.getAsJsonObject("groups"), type);
                    break;
                case "get_ordered_list":
                    js = orderedList(data, type, query.getOrDefault("genre", "*"), Integer.parseInt(query.getOrDefault("p", "1")));
                    break;
                case "get_short_epg":
                    js = member(data.getAsJsonObject("epg"), query.get("ch_id"));
                    break;
                default:
                    send(exchange, 404, "unknown action");
                    return;
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("js", js);
        send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** One page (from 1) of the type's channels of a genre; "*" is all of them. */
    private static JsonObject orderedList(JsonObject data, String type, String genre, int page) {
        JsonArray channels = new JsonArray();
        for (JsonElement channel : member(data.getAsJsonObject("channels"), type)) {
            if (genre.equals("*") || channel.getAsJsonObject().get("genre_id").getAsString().equals(genre))
                channels.add(channel);
        }
        int maxPageItems = data.get("max_page_items").getAsInt();
        JsonArray pageData = new JsonArray();
        for (int i = (page - 1) * maxPageItems; i < Math.min(page * maxPageItems, channels.size()); i++)
            pageData.add(channels.get(i));

        JsonObject answer = new JsonObject();
        answer.addProperty("total_items", channels.size());
        answer.addProperty("max_page_items", maxPageItems);
        answer.add("data", pageData);
        return answer;
    }

    private static JsonArray member(JsonObject object, String name) {
        return object != null && object.has(name) ? object.getAsJsonArray(name) : new JsonArray();
    }

    private static JsonObject data(File folder) throws IOException {
        return JsonParser.parseString(Files.readString(new File(folder, "iptv.json").toPath())).getAsJsonObject();
    }

    private static String cookieMac(String cookie) {
        if (cookie != null) {
            for (String part : cookie.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals("mac"))
                    return URLDecoder.decode(pair[1], StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String part : rawQuery.split("&")) {
                String[] pair = part.split("=", 2);
                query.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), pair.length == 2 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        send(exchange, status, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
