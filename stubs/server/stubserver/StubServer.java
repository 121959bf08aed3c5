package stubserver;

import com.sun.net.httpserver.HttpExchange;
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
import java.security.Security;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the video service's account API, which cannot be had here: both of its hosts
 * (account and api) on one HTTPS server on 127.0.0.1, answering every endpoint the app's
 * WelleliaWebClient calls from stubs/data/data.json and its own state (see Api), and serving a
 * short HLS stream (stubs/data/hls) and generated images. Each request is logged on one line.
 * System properties: stub.server.data (default stubs/data), stub.server.keystore (default
 * target/tls/server.p12, PKCS12, password changeit), stub.server.tokenSeconds (access token
 * lifetime, default 300).
 */
public final class StubServer {
    private final HttpsServer server;
    private final ExecutorService executor;
    private final Api api;

    private StubServer(HttpsServer server, ExecutorService executor, Api api) {
        this.server = server;
        this.executor = executor;
        this.api = api;
    }

    /** Starts the server on the port (0 = any free port) and returns it. */
    public static StubServer start(int port) throws Exception {
        Api api = new Api(new java.io.File(System.getProperty("stub.server.data", "stubs/data")), Long.getLong("stub.server.tokenSeconds", 300));
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        ExecutorService executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "stub-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        StubServer stub = new StubServer(server, executor, api);
        server.createContext("/", stub::handle);
        server.start();
        return stub;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * Inside Robolectric the Conscrypt provider is installed and its client cannot talk to a
     * SunJSSE server, so the TLS context is Conscrypt's there, with keys from SunJSSE.
     */
    private static SSLContext sslContext() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.server.keystore", "target/tls/server.p12"))) {
            keys.load(in, password);
        }
        boolean conscrypt = Security.getProvider("Conscrypt") != null;
        KeyManagerFactory kmf = conscrypt ? KeyManagerFactory.getInstance("SunX509", "SunJSSE")
                : KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext context = conscrypt ? SSLContext.getInstance("TLS", "Conscrypt") : SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Api.Reply reply;
        try {
            if (path.startsWith("/hls/")) {
                reply = api.file(path.substring(5), Api.form(String.valueOf(exchange.getRequestURI().getRawQuery())));
            } else if (path.startsWith("/img/")) {
                reply = api.image(path.substring(5));
            } else if (path.startsWith("/CatalogueImage/")) {
                reply = api.catalogueImage(path.substring(16));
            } else {
                String host = exchange.getRequestHeaders().getFirst("Host");
                String base = "https://" + (host != null ? host : "127.0.0.1:" + getPort());
                String route = path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
                reply = api.answer(method, route, new Api.Req(Api.form(String.valueOf(exchange.getRequestURI().getRawQuery())), exchange.getRequestHeaders(), body, base));
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Api.text(500, String.valueOf(e));
        }
        String device = api.debugDevice(exchange.getRequestHeaders().getFirst("X_DEBUG"));
        System.out.println("[stub-server] " + method + " " + exchange.getRequestURI() + " -> " + reply.status()
                + (reply.who() != null ? " (" + reply.who() + ")" : "") + (device != null ? " [debug " + device + "]" : ""));
        exchange.getResponseHeaders().set("Content-Type", reply.type());
        exchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body());
        }
    }

    /** Port from args[0], default 8443; runs until killed. */
    public static void main(String[] args) throws Exception {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("Stand-in account API listening on https://127.0.0.1:" + server.getPort() + "/");
        Thread.currentThread().join();
    }
}
