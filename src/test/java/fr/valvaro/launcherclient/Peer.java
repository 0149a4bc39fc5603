/*
 * A small HTTP server on the loopback address that stands for the API and the site in the tests.
 * Answers are kept in a map from path to status and body, which tests fill with answer. The
 * handler logs each request and then replies from the map or with 404. reset clears both
 * collections and starts the server if none runs; stop lets a test make the API unreachable until
 * the next reset.
 */
package fr.valvaro.launcherclient;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The API and site the tests answer for, on the address that the build gives VALVARO_API_URL and
 * the other VALVARO_*_URL variables. An unknown path gets 404.
 */
final class Peer {
    static final String BASE = System.getenv("VALVARO_API_URL");
    /** "METHOD path Authorization" of each request, in order. */
    static final List<String> REQUESTS = new CopyOnWriteArrayList<>();
    /**
     * Each value is {Integer status, byte[] body}; a later answer for the same path replaces the
     * earlier one.
     */
    private static final Map<String, Object[]> ANSWERS = new ConcurrentHashMap<>();
    private static HttpServer server;

    private Peer() {
    }

    static void reset() {
        ANSWERS.clear();
        REQUESTS.clear();
        if (server == null) {
            start();
        }
    }

    static void answer(String path, int status, String body) {
        answer(path, status, body.getBytes(StandardCharsets.UTF_8));
    }

    static void answer(String path, int status, byte[] body) {
        ANSWERS.put(path, new Object[]{status, body});
    }

    static void stop() {
        // A delay of 0 stops without waiting for open exchanges; server becomes null so the next
        // reset starts a new one.
        server.stop(0);
        server = null;
    }

    private static void start() {
        try {
            // Only the port is taken from BASE; the server always binds the loopback address.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                    URI.create(BASE).getPort()), 0);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // A missing Authorization header is logged as the text "null".
            REQUESTS.add(exchange.getRequestMethod() + " " + path + " "
                    + exchange.getRequestHeaders().getFirst("Authorization"));
            // Only the path is matched, so query strings are ignored.
            Object[] answer = ANSWERS.getOrDefault(path, new Object[]{404, new byte[0]});
            byte[] body = (byte[]) answer[1];
            // A length of -1 tells HttpExchange there is no body, as for a 204 answered with "".
            exchange.sendResponseHeaders((int) answer[0], body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }
}
