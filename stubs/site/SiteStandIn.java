/*
 * Stand-in for the Efika site, a server that can't be had here: a small working replacement of
 * what the home widget asks of it, GET /api/state, POST /api/reaction and the room posters, built
 * from rooms.json beside this file and the counts it holds now. The signed-in user is whoever sends
 * the Cookie header; the sign-in itself is not rebuilt.
 *
 * The widget reaches it with no app code changed: the site's https:// host is served through a
 * CONNECT relay on this machine, which the JVM's https.proxyHost/https.proxyPort point at, and the
 * certificate that the build makes with keytool for that host (the javax.net.ssl.trustStore store)
 * is the one this server presents.
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SiteStandIn implements AutoCloseable {
    public static final Path DIRECTORY = Path.of("stubs", "site");

    private final String host;
    /**
     * The rooms as /api/state serves them; their reaction counts change as reactions come in.
     */
    private final JSONArray rooms;
    /**
     * Each user's one reaction per session, keyed by cookie and session id.
     */
    private final Map<String, String> votes = new HashMap<>();
    private final HttpsServer server;
    private final ServerSocket relay;

    private SiteStandIn(String baseUrl, Path roomsFile) throws Exception {
        host = URI.create(baseUrl).getHost();
        rooms = new JSONArray(Files.readString(roomsFile));
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/api/state", this::state);
        server.createContext("/api/reaction", this::reaction);
        server.createContext("/posters/", this::poster);
        server.start();
        relay = new ServerSocket(0, 50, loopback);
        daemon(this::relayLoop);
    }

    /**
     * Serves the site at baseUrl from the rooms file and routes this JVM's https connections to it.
     */
    public static SiteStandIn start(String baseUrl, Path roomsFile) throws Exception {
        SiteStandIn site = new SiteStandIn(baseUrl, roomsFile);
        System.setProperty("https.proxyHost", site.relay.getInetAddress().getHostAddress());
        System.setProperty("https.proxyPort", String.valueOf(site.relay.getLocalPort()));
        return site;
    }

    /**
     * Stops serving; the route stays, so the site's host is then unreachable.
     */
    @Override
    public void close() throws IOException {
        relay.close();
        server.stop(0);
    }

    private synchronized void state(HttpExchange exchange) throws IOException {
        try {
            respondJson(exchange, 200, new JSONObject().put("rooms", rooms));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private synchronized void reaction(HttpExchange exchange) throws IOException {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        JSONObject answer = new JSONObject();
        int status = 200;
        try {
            if (cookie == null || cookie.isEmpty()) {
                status = 401;
                answer.put("ok", false).put("error", "Войдите на сайте");
            } else {
                JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                try {
                    JSONObject counts = react(cookie, request.optString("session_id"), request.optString("reaction_type"));
                    answer.put("ok", true).put("scores", new JSONObject().put("by_type", counts));
                } catch (IllegalArgumentException refused) {
                    status = 404;
                    answer.put("ok", false).put("error", refused.getMessage());
                }
            }
        } catch (JSONException malformed) {
            throw new IOException(malformed);
        }
        respondJson(exchange, status, answer);
    }

    /**
     * A user's reaction in a session: the same type again takes it back, another type moves it.
     * Returns the session's counts as they now stand.
     */
    public synchronized JSONObject react(String user, String sessionId, String type) throws JSONException {
        JSONObject counts = null;
        for (int i = 0; i < rooms.length(); i++) {
            JSONObject now = rooms.getJSONObject(i).optJSONObject("now");
            if (now != null && now.optString("session_id").equals(sessionId)) counts = rooms.getJSONObject(i).getJSONObject("reactions");
        }
        if (counts == null || sessionId.isEmpty()) throw new IllegalArgumentException("Эфир уже сменился");
        if (!counts.has(type)) throw new IllegalArgumentException("Нет такой реакции");
        String vote = user + "\n" + sessionId;
        String previous = votes.remove(vote);
        if (previous != null) counts.put(previous, counts.getInt(previous) - 1);
        if (!type.equals(previous)) {
            counts.put(type, counts.getInt(type) + 1);
            votes.put(vote, type);
        }
        return counts;
    }

    private static void respondJson(HttpExchange exchange, int status, JSONObject body) throws IOException {
        respond(exchange, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void poster(HttpExchange exchange) throws IOException {
        Path file = DIRECTORY.resolve("posters").resolve(Path.of(exchange.getRequestURI().getPath()).getFileName().toString());
        if (Files.isRegularFile(file)) respond(exchange, 200, "image/png", Files.readAllBytes(file));
        else respond(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private static void respond(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /**
     * Answers "CONNECT <site host>:443" by joining the client to the HTTPS server; refuses others.
     */
    private void relayLoop() {
        while (!relay.isClosed()) {
            try {
                Socket client = relay.accept();
                daemon(() -> tunnel(client));
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void tunnel(Socket client) {
        try (client) {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            String request = readHead(in);
            String[] parts = request.split(" ");
            if (parts.length < 2 || !"CONNECT".equals(parts[0]) || !parts[1].equals(host + ":443")) {
                out.write("HTTP/1.1 502 Bad Gateway\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            try (Socket upstream = new Socket(server.getAddress().getAddress(), server.getAddress().getPort())) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread back = daemon(() -> pipe(upstream, client));
                pipe(client, upstream);
                back.join();
            }
        } catch (IOException | InterruptedException ignored) {
        }
    }

    /**
     * Reads the request head byte by byte, so nothing after the blank line is taken from the tunnel.
     */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            head.write(b);
            String text = head.toString(StandardCharsets.US_ASCII);
            if (text.endsWith("\r\n\r\n")) return text;
        }
        return head.toString(StandardCharsets.US_ASCII);
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }

    private static Thread daemon(Runnable work) {
        Thread thread = new Thread(work, "site-stand-in");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
