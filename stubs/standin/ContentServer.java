/*
 * Stand-in for the outside content server from which DiffDownloadTask downloads the content zips
 * (their URLs come in the sign-in answer's DiffUrl list). It serves the files of one folder by
 * name under /content/, and answers 404 for a file that is not there.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

public final class ContentServer {
    private ContentServer() {
    }

    public static void register(HttpServer server, final File folder) {
        server.createContext("/content/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/content/".length());
            File file = new File(folder, name);
            if (name.isEmpty() || name.contains("..") || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/zip");
            exchange.sendResponseHeaders(200, file.length());
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
        });
    }
}
