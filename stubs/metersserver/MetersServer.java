/*
 * Stand-in for the meters server (https://meters-server.example/n), which can't be had here: a
 * small HTTP receiver on loopback that records the body of each POST and answers 200. Its https
 * handler (metersserver.https.Handler, given to the test JVM by java.protocol.handler.pkgs) sends
 * the meters host to it; the URL in the code stays as it is.
 */
package metersserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class MetersServer implements AutoCloseable {
    /** The system property through which the https handler finds the receiver's port. */
    public static final String PORT_PROPERTY = "metersserver.port";

    private final HttpServer server;
    private final BlockingQueue<String> posted = new LinkedBlockingQueue<>();

    public MetersServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            if ("POST".equals(exchange.getRequestMethod())) {
                posted.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.setProperty(PORT_PROPERTY, Integer.toString(server.getAddress().getPort()));
    }

    /** The next body posted, waiting up to the given seconds; null if none came. */
    public String nextPost(long seconds) throws InterruptedException {
        return posted.poll(seconds, TimeUnit.SECONDS);
    }

    @Override
    public void close() {
        System.clearProperty(PORT_PROPERTY);
        server.stop(0);
    }
}
