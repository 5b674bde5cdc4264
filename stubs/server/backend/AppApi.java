package backend;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;

final class AppApi {
    private AppApi() {
    }

    static void register(HttpServer server, Path data) {
    }
}
