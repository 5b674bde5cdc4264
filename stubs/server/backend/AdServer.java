package backend;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;

final class AdServer {
    private AdServer() {
    }

    static void register(HttpServer server, Path data) {
    }
}
