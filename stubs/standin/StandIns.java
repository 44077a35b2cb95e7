/*
 * Starts the stand-ins of the outside servers (LicenceServer, ContentServer, LangServer) on one
 * HTTP server at 127.0.0.1, as the app's settings (res/values/servers.xml) name it.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;

public final class StandIns {
    public static final int PORT = 18080;

    private StandIns() {
    }

    public static HttpServer start(File contentFolder, List<Map<String, Object>> languages) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        LicenceServer.register(server);
        ContentServer.register(server, contentFolder);
        LangServer.register(server, languages);
        server.start();
        return server;
    }
}
