/*
 * Tests put response bodies into files under their exact request path. The single handler answers
 * 200 with those bytes, or 404 with an empty body, and counts every request either way. The key
 * store is made once and kept in target. The same store supplies both key and trust material, so
 * the JVM-wide default socket factory set here accepts the server's own certificate on every HTTPS
 * connection the tests open. Each test must close its server, because a second one cannot bind
 * port 443 while the first still holds it.
 */
package kr.co.lanvomex.fieldsupport;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stands in for the release host https://updates.example: an HTTPS server on 127.0.0.1:443
 * (src/test/hosts points the name here) with a self-signed certificate for updates.example, made
 * with keytool and trusted by this JVM. It serves the files it is given and counts the requests.
 */
final class UpdateServer implements AutoCloseable {
    final Map<String, byte[]> files = new HashMap<>();
    /**
     * Incremented under this object's monitor on the server's handler thread.
     */
    int requests;
    private final HttpsServer server;

    UpdateServer() throws Exception {
        File store = new File("target/updates.example.p12");
        char[] password = "changeit".toCharArray();
        // Reused when present, so one certificate serves every run until target is cleaned or its
        // 30 days run out.
        if (!store.exists()) {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-alias", "updates", "-keyalg", "RSA", "-dname", "CN=updates.example",
                    "-ext", "SAN=dns:updates.example", "-validity", "30", "-storetype", "PKCS12",
                    "-keystore", store.getPath(), "-storepass", "changeit").inheritIO().start();
            if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            synchronized (this) {
                requests++;
            }
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // A length of -1 tells HttpServer that no body follows; otherwise the exact size is
            // declared, for example 3 for a three-byte file.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
