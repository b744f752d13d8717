/*
 * Part of the meters-server stand-in: the https handler of the test JVM. It sends
 * https://meters-server.example/... to the MetersServer receiver on loopback and reaches no other
 * host, so nothing is looked up outside this machine.
 */
package metersserver.https;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;

import metersserver.MetersServer;

public class Handler extends URLStreamHandler {
    private static final String METERS_HOST = "meters-server.example";

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        // The receiver may be loaded by another class loader (Robolectric's): its port comes
        // through a system property.
        String port = System.getProperty(MetersServer.PORT_PROPERTY);
        if (!METERS_HOST.equals(url.getHost()) || port == null) {
            throw new UnknownHostException(url.getHost() + ": only the meters host is served in the tests");
        }
        // Plain HTTP to loopback with no TLS, unlike the JDK https handler.
        return new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), Integer.parseInt(port), url.getFile())
                .openConnection();
    }
}
