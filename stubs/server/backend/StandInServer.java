package backend;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the servers the app and its SDKs talk to (the watson backend, the push service, the
 * APG connect service and the ad server), on 127.0.0.1 only. Every answer is computed from the data
 * files in stubs/server/data and the request. Run on its own with the command the README gives.
 */
public class StandInServer {
    /** The port that settings_watson.json and the SDK settings name. */
    public static final int PORT = 18080;

    private final HttpServer _server;

    private StandInServer(HttpServer server) {
        _server = server;
    }

    public static StandInServer start(int port) throws IOException {
        Path data = dataDir();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        AppApi.register(server, data);
        PushService.register(server, data);
        ApgService.register(server, data);
        AdServer.register(server, data);
        server.start();
        return new StandInServer(server);
    }

    public void stop() {
        _server.stop(0);
    }

    /** The data folder, found from the project root or from stubs/server. */
    static Path dataDir() {
        Path path = Paths.get("stubs", "server", "data");
        return path.toFile().isDirectory() ? path : Paths.get("data");
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        start(port);
        System.out.println("stand-in server on http://127.0.0.1:" + port);
    }
}
