package backend;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;

final class ApgService {
    private ApgService() {
    }

    static void register(HttpServer server, Path data) {
    }
}
