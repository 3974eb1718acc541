/*
 * Part of the device's stand-in (stubs/, see README): the HTTP(S) plumbing that the stand-ins of
 * the device's web API gateway, the cloud server and the LDAP-type server share. They listen on
 * this machine only.
 */
package stubs.device;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

abstract class StubServer {
    private final int mPort;
    private final boolean mHttps;
    private HttpServer mServer;
    /** Status codes that the next requests are answered with, without a body, one each. */
    public final Queue<Integer> faults = new ConcurrentLinkedQueue<>();

    StubServer(int port, boolean https) {
        mPort = port;
        mHttps = https;
    }

    /** Answers one request: method, path (decoded), query (raw, may be null) and body. */
    protected abstract void serve(HttpExchange exchange, String method, String path, String query, String body)
            throws IOException;

    public synchronized void start() {
        try {
            InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), mPort);
            if (mHttps) {
                HttpsServer server = HttpsServer.create(address, 0);
                server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
                mServer = server;
            } else {
                mServer = HttpServer.create(address, 0);
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot listen on port " + mPort, e);
        }
        mServer.createContext("/", exchange -> {
            try {
                String body;
                try (InputStream in = exchange.getRequestBody()) {
                    body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                Integer fault = faults.poll();
                if (fault != null) {
                    reply(exchange, fault, "");
                    return;
                }
                serve(exchange, exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                        exchange.getRequestURI().getRawQuery(), body);
            } catch (RuntimeException e) {
                reply(exchange, 500, "{}");
            } finally {
                exchange.close();
            }
        });
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.start();
    }

    public synchronized void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
        }
    }

    static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    /** The error body of the servers: {"errors":[{"message_id":...,"message":...}]}. */
    static String error(String messageId) {
        return "{\"errors\":[{\"message_id\":\"" + messageId + "\",\"message\":\"" + messageId + "\"}]}";
    }

    /** The self-signed key that the build makes (-Dstubs.keystore). */
    private static SSLContext sslContext() throws Exception {
        char[] password = "stubpass".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }
}
