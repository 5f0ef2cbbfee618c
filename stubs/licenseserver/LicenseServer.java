// Stand-in for the licence server, which can't be had here: an HTTPS server on localhost with one
// context, /track, that prints the apiKey and count of each request and refuses every one with
// {"authorized":false}. Its key is the self-signed localhost.p12 beside it (CN=localhost).
// Start it from the project's root: java stubs/licenseserver/LicenseServer.java <port>
package licenseserver;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class LicenseServer {

    private static final String KEYSTORE = "stubs/licenseserver/localhost.p12";
    private static final char[] PASSWORD = "localhost".toCharArray();
    private static final byte[] REFUSED = "{\"authorized\":false}".getBytes(StandardCharsets.UTF_8);

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]));
    }

    public static HttpsServer start(int port) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/track", exchange -> {
            Map<String, String> params = new HashMap<>();
            for (String param : String.valueOf(exchange.getRequestURI().getQuery()).split("&")) {
                String[] pair = param.split("=", 2);
                params.put(pair[0], pair.length > 1 ? pair[1] : "");
            }
            System.out.println("track apiKey=" + params.get("apiKey") + " count=" + params.get("count"));
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, REFUSED.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(REFUSED);
            }
        });
        server.start();
        System.out.println("License server stand-in on https://localhost:" + port + "/track");
        return server;
    }
}
