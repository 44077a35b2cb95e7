/*
 * Stand-in for the outside sign-in / licence server that AuthRequestTask posts its login JSON to
 * (string resource server_path). It always refuses: whatever the request, it answers with the
 * refusal the app decodes (st 1, cd 3: authentication failed). Nothing lets a request pass.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class LicenceServer {
    private LicenceServer() {
    }

    public static void register(HttpServer server) {
        server.createContext("/auth", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                while (in.read() != -1) {
                    // the request is read and not looked at: every sign-in is refused
                }
            }
            byte[] body = "{\"st\":1,\"cd\":3,\"msg\":\"authentication failed\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }
}
