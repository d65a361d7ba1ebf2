// Stands in for the release-metadata server that "Check for updates" asks: it serves
// GET /latest.json as {"versionCode": N, "versionName": "X"} from the values it is started with.
// Run it with `java stubs/ReleaseServer.java PORT VERSION_CODE VERSION_NAME` and point the app's
// UpdateChecker.source (the `updates.url` system property) at http://127.0.0.1:PORT.

package stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** A release-metadata server on 127.0.0.1; port 0 picks a free port, which {@link #port} gives. */
public class ReleaseServer {
    private final HttpServer server;

    public ReleaseServer(int port, int versionCode, String versionName) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        byte[] body = String.format("{\"versionCode\": %d, \"versionName\": \"%s\"}", versionCode, versionName)
            .getBytes(StandardCharsets.UTF_8);
        server.createContext("/latest.json", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    public ReleaseServer start() {
        server.start();
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ReleaseServer server = new ReleaseServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args[2]).start();
        System.out.println("Serving http://127.0.0.1:" + server.port() + "/latest.json");
    }
}
