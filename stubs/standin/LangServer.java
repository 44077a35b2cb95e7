/*
 * Stand-in for the outside language-list server that the biz Splash's LangSyncTask asks (string
 * resource lang_server_path). The client posts its lang rows ([{"lang_id","version"}, ...]); the
 * server answers, from its own list of languages, those that the client lacks or holds at a lower
 * version: {"lang_list":[{"lang_id","version","display_name","sort","hidden"}, ...]}.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import net.arnx.jsonic.JSON;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LangServer {
    private LangServer() {
    }

    /** languages: the server's rows, each with at least lang_id and version (a number). */
    public static void register(HttpServer server, final List<Map<String, Object>> languages) {
        server.createContext("/lang", exchange -> {
            List<?> rows;
            try (InputStream in = exchange.getRequestBody()) {
                rows = JSON.decode(in, List.class);
            } catch (Exception e) {
                exchange.sendResponseHeaders(400, -1);
                exchange.close();
                return;
            }
            Map<String, Integer> held = new HashMap<>();
            for (Object row : rows) {
                Map<?, ?> r = (Map<?, ?>) row;
                held.put(String.valueOf(r.get("lang_id")), ((BigDecimal) r.get("version")).intValue());
            }
            List<Map<String, Object>> newer = new ArrayList<>();
            for (Map<String, Object> language : languages) {
                Integer version = held.get(String.valueOf(language.get("lang_id")));
                if (version == null || ((Number) language.get("version")).intValue() > version) {
                    newer.add(language);
                }
            }
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("lang_list", newer);
            byte[] body = JSON.encode(answer).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }
}
