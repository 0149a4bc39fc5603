/*
 * Stand-in for the ValvaRo launcher API and its site, which can't be had here. JDK only; run from
 * the project's root with `java stubs/ApiServer.java [port]` (8080 by default), on localhost.
 * Accounts come from stubs/accounts.csv, files under /launcher/ from stubs/site/launcher/. Tokens
 * live in memory only, so a restarted server has forgotten them.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {
    record Account(String accountId, String email, String password, String username, String minecraftUuid) {
        String json() {
            return "\"accountId\":\"" + accountId + "\",\"username\":\"" + username
                    + "\",\"minecraftUuid\":\"" + minecraftUuid + "\"";
        }
    }

    interface Handler {
        void handle(HttpExchange exchange) throws IOException;
    }

    private static final Path SITE = Path.of("stubs", "site", "launcher");
    private static final List<Account> ACCOUNTS = new ArrayList<>();
    private static final Map<String, Account> TOKENS = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        // One account a line: e-mail;password;user name;Minecraft UUID. The account id is its rank.
        for (String line : Files.readAllLines(Path.of("stubs", "accounts.csv"))) {
            String[] fields = line.split(";");
            if (fields.length == 4 && !line.startsWith("#")) {
                ACCOUNTS.add(new Account(Integer.toString(ACCOUNTS.size() + 1),
                        fields[0], fields[1], fields[2], fields[3]));
            }
        }

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        route(server, "/api/auth/login", "POST", ApiServer::login);
        route(server, "/api/auth/me", "GET", exchange -> {
            Account account = account(exchange);
            answer(exchange, account == null ? 401 : 200, account == null ? "{}" : "{" + account.json() + "}");
        });
        route(server, "/api/game/tickets", "POST", exchange -> {
            Account account = account(exchange);
            answer(exchange, account == null ? 401 : 201, account == null ? "{}" : "{\"ticket\":\""
                    + UUID.randomUUID() + "\",\"expiresAt\":\"" + Instant.now().plus(Duration.ofMinutes(5)) + "\"}");
        });
        route(server, "/api/auth/logout", "POST", exchange -> {
            String token = token(exchange);
            if (token != null) {
                TOKENS.remove(token);
            }
            send(exchange, 204, null);
        });
        route(server, "/launcher/", "GET", exchange -> {
            Path file = SITE.resolve(exchange.getRequestURI().getPath().substring("/launcher/".length())).normalize();
            if (!file.startsWith(SITE) || !Files.isRegularFile(file)) {
                answer(exchange, 404, "{}");
                return;
            }
            exchange.getResponseHeaders().set("Content-Type",
                    file.toString().endsWith(".json") ? "application/json" : "application/octet-stream");
            send(exchange, 200, Files.readAllBytes(file));
        });
        server.start();
        System.out.println("API et site de remplacement sur http://localhost:" + port);
    }

    private static void route(HttpServer server, String path, String method, Handler handler) {
        server.createContext(path, exchange -> {
            try (exchange) {
                System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
                if (exchange.getRequestMethod().equals(method)) {
                    handler.handle(exchange);
                } else {
                    answer(exchange, 405, "{}");
                }
            }
        });
    }

    /**
     * A known e-mail or user name with its password gets a new token; anything else gets 401.
     */
    private static void login(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String identifier = field(body, "identifier");
        String password = field(body, "password");
        for (Account account : ACCOUNTS) {
            if ((account.email().equalsIgnoreCase(identifier) || account.username().equalsIgnoreCase(identifier))
                    && account.password().equals(password)) {
                String token = UUID.randomUUID().toString();
                TOKENS.put(token, account);
                answer(exchange, 200, "{" + account.json() + ",\"accessToken\":\"" + token
                        + "\",\"expiresAt\":\"" + Instant.now().plus(Duration.ofDays(30)) + "\"}");
                return;
            }
        }
        answer(exchange, 401, "{}");
    }

    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return matcher.find() ? matcher.group(1).replaceAll("\\\\(.)", "$1") : "";
    }

    private static String token(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring("Bearer ".length()) : null;
    }

    private static Account account(HttpExchange exchange) {
        String token = token(exchange);
        return token == null ? null : TOKENS.get(token);
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, status, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            exchange.getResponseBody().write(body);
        }
    }
}
