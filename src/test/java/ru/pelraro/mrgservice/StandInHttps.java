package ru.pelraro.mrgservice;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.spi.URLStreamHandlerProvider;

import standin.StandInServer;

/**
 * Routes the https requests to the fixed hosts a test names (Facebook's pages and Graph API) to
 * the stand-in server, in plain http; tests reach no other https host. The JVM finds it as a
 * service (META-INF/services), through the system class loader, so the routes are kept in system
 * properties, which Robolectric's class loaders share.
 */
public final class StandInHttps extends URLStreamHandlerProvider {

    private static final String ROUTE = "standin.https.";

    /**
     * A later route for the same host replaces the earlier one, since the property key holds only
     * the host.
     */
    public static void route(String host, StandInServer server) {
        System.setProperty(ROUTE + host, server.url());
    }

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        // Returning null leaves every other protocol to the JVM's own handlers.
        return !protocol.equals("https") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                String server = System.getProperty(ROUTE + url.getHost());
                if (server == null) {
                    // An unrouted host fails the connection rather than reaching the network.
                    throw new IOException(url.getHost() + " is not reached from the tests");
                }
                // getFile keeps both path and query. Its leading slash is dropped because the
                // server URL ends with one, so "/me?fields=id" becomes the server URL plus
                // "me?fields=id".
                return new URL(server + url.getFile().substring(1)).openConnection();
            }
        };
    }
}
