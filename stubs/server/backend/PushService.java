package backend;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;

final class PushService {
    private PushService() {
    }

    static void register(HttpServer server, Path data) {
    }
}
