/*
 * Calls the services directly, without screens, against the Peer server and temporary folders.
 * Asynchronous results are read with a 10-second limit, and failures go through the failure
 * helper, which unwraps the future's exception down to the one the service threw. The tests cover
 * how HTTP statuses map to user messages, local refusals that send no request, clamping and
 * defaults for settings, limits on news, the checks made before a launch, version comparison,
 * installer hashing, and how a sealed session file is read back.
 */
package fr.valvaro.launcherclient;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.valvaro.launcherclient.model.LauncherNews;
import fr.valvaro.launcherclient.model.LauncherSettings;
import fr.valvaro.launcherclient.model.LauncherUpdateManifest;
import fr.valvaro.launcherclient.model.LoginResponse;
import fr.valvaro.launcherclient.service.AuthApiClient;
import fr.valvaro.launcherclient.service.AuthApiException;
import fr.valvaro.launcherclient.service.LauncherNewsService;
import fr.valvaro.launcherclient.service.LauncherSettingsService;
import fr.valvaro.launcherclient.service.LauncherUpdateService;
import fr.valvaro.launcherclient.service.MinecraftLaunchException;
import fr.valvaro.launcherclient.service.MinecraftLaunchService;
import fr.valvaro.launcherclient.service.RememberedSessionService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules, branches and error paths that the launcher's jobs rest on.
 */
class ServiceRulesTest {
    private static final String ACCOUNT =
            "\"accountId\":\"7\",\"username\":\"Steve\",\"minecraftUuid\":\"8667ba71-b85a-4004-af54-457a9734eed7\"";

    private final AuthApiClient client = new AuthApiClient(Peer.BASE);

    @BeforeEach
    void reset() {
        Peer.reset();
    }

    @Test
    void loginMapsEachStatusToItsMessage() throws Exception {
        // An expiresAt of "x" is accepted, so login does not parse the expiry.
        Peer.answer("/api/auth/login", 200, "{" + ACCOUNT + ",\"accessToken\":\"t\",\"expiresAt\":\"x\"}");
        assertEquals("Steve", client.login("steve", "pw", true).get(10, SECONDS).username());

        // Each status is checked on its own: the answer is replaced before every call, so map
        // order does not matter.
        Map.of(401, "Identifiant ou mot de passe incorrect.",
                403, "Ce compte n’est pas autorisé.",
                429, "Trop de tentatives de connexion. Réessaie dans environ 15 minutes.",
                500, "Erreur du serveur d’authentification (code 500).").forEach((status, message) -> {
            Peer.answer("/api/auth/login", status, "{}");
            AuthApiException error = (AuthApiException) failure(client.login("steve", "pw", false));
            assertEquals(message, error.getMessage());
            assertEquals(status, error.getStatusCode());
        });

        // A 200 with a body that is not JSON gives the invalid-response message.
        Peer.answer("/api/auth/login", 200, "<html>");
        assertEquals("La réponse de l’API est invalide.", failure(client.login("steve", "pw", false)).getMessage());
    }

    @Test
    void ticketSessionAndLogoutMapTheirStatuses() throws Exception {
        Peer.answer("/api/game/tickets", 201, "{\"ticket\":\"k\",\"expiresAt\":\"x\"}");
        assertEquals("k", client.createGameTicket("t").get(10, SECONDS).ticket());
        // Only 201 counts as a created ticket; a 200 is refused with its code in the message.
        Peer.answer("/api/game/tickets", 200, "{\"ticket\":\"k\",\"expiresAt\":\"x\"}");
        assertEquals("Impossible de créer le ticket de jeu (code 200).", failure(client.createGameTicket("t")).getMessage());

        for (int status : new int[]{401, 403}) {
            Peer.answer("/api/auth/me", status, "{}");
            assertEquals("La session mémorisée a expiré.", failure(client.getCurrentUser("t")).getMessage());
        }

        // Logout treats 204 and 401 alike as done; a 500 fails and keeps its status.
        for (int status : new int[]{204, 401}) {
            Peer.answer("/api/auth/logout", status, "");
            assertNull(client.logout("t").get(10, SECONDS));
        }
        Peer.answer("/api/auth/logout", 500, "");
        assertEquals(500, ((AuthApiException) failure(client.logout("t"))).getStatusCode());

        // A blank or null token is refused locally with status 401, and a null logout completes at
        // once; the unchanged request count shows none of these reached the server.
        int requests = Peer.REQUESTS.size();
        assertEquals(401, ((AuthApiException) failure(client.createGameTicket(" "))).getStatusCode());
        assertEquals(401, ((AuthApiException) failure(client.getCurrentUser(null))).getStatusCode());
        assertNull(client.logout(null).get(10, SECONDS));
        assertEquals(requests, Peer.REQUESTS.size());
    }

    @Test
    void settingsAreClampedAndAnUnreadableFileGivesDefaults() throws Exception {
        // 640 is raised to 800, 5000 lowered to 4320 and 32768 lowered to 16384; the flag is kept.
        assertEquals(new LauncherSettings(800, 4320, true, 16384),
                new LauncherSettings(640, 5000, true, 32768).normalized());

        LauncherSettingsService service = new LauncherSettingsService();
        Files.createDirectories(service.getSettingsFile().getParent());
        // An unparsable settings file gives the defaults instead of an error.
        Files.writeString(service.getSettingsFile(), "{broken");
        assertEquals(LauncherSettings.defaults(), service.load());
    }

    @Test
    void newsIsStrippedAndABadAnswerIsRefused() throws Exception {
        LauncherNewsService service = new LauncherNewsService();
        // Title and date are stripped and a 50-character date is accepted.
        Peer.answer("/launcher/news.json", 200, news(" Titre ", "Texte", " " + "d".repeat(50) + " "));
        assertEquals(new LauncherNews("Titre", "Texte", "d".repeat(50)), service.loadLatestNews().get(10, SECONDS));

        // Each of these is refused: a 20,000-character title, a 101-character title, a missing
        // description, a JSON null and truncated JSON.
        for (String body : List.of(news("x".repeat(20_000), "Texte", "d"), news("t".repeat(101), "Texte", "d"),
                "{\"title\":\"Titre\",\"date\":\"d\"}", "null", "[")) {
            Peer.answer("/launcher/news.json", 200, body);
            assertInstanceOf(IllegalStateException.class, failure(service.loadLatestNews()));
        }
        Peer.answer("/launcher/news.json", 503, news("Titre", "Texte", "d"));
        assertInstanceOf(IllegalStateException.class, failure(service.loadLatestNews()));
    }

    @Test
    void launchChecksTheTicketAndTheInstallation(@TempDir Path game) throws Exception {
        MinecraftLaunchService service = new MinecraftLaunchService();
        LoginResponse session = new LoginResponse("7", "Steve", "8667ba71-b85a-4004-af54-457a9734eed7", "t", "x");

        // The checks run in order, ticket first, then client.jar, the profile file and the mod, so
        // each file created here moves the failure to the next check.
        assertEquals("Le ticket de jeu est absent.", failure(service.launch(game, session, " ", null)).getMessage());
        assertEquals("Le fichier client.jar est absent.", failure(service.launch(game, session, "k", null)).getMessage());
        Files.createFile(game.resolve("client.jar"));
        assertTrue(failure(service.launch(game, session, "k", null)).getMessage().startsWith("Le profil NeoForge est absent"));
        Files.createFile(game.resolve("neoforge-26.1.2.95.json"));
        Throwable noMod = failure(service.launch(game, session, "k", null));
        assertInstanceOf(MinecraftLaunchException.class, noMod);
        assertTrue(noMod.getMessage().startsWith("Le mod ValvaRo est absent"));
    }

    @Test
    void updateCheckComparesVersionsPartByPartAsNumbers() throws Exception {
        LauncherUpdateService service = new LauncherUpdateService();
        // 1.0.10 against 1.0.9 differs first at the third part, 10 > 9, so it is newer; 1.0
        // against 1.0.0 pads the missing part with 0, so they are equal and not newer.
        for (String[] check : new String[][]{{"1.0.10", "1.0.9", "true"}, {"1.0.4", "1.0.4", "false"},
                {"1.0", "1.0.0", "false"}, {"1.0.3", "1.0.4", "false"}}) {
            Peer.answer("/launcher/update.json", 200, "{\"version\":\"" + check[0] + "\",\"mandatory\":false}");
            assertEquals(Boolean.parseBoolean(check[2]), service.checkForUpdate(check[1]).get(10, SECONDS).isPresent(),
                    check[0] + " against " + check[1]);
        }
        // A 404 fails the status check before the body is read.
        Peer.answer("/launcher/update.json", 404, "{}");
        assertInstanceOf(IllegalStateException.class, failure(service.checkForUpdate("1.0.4")));
        Peer.answer("/launcher/update.json", 200, "{\"version\":\"1.x\"}");
        // "1.x" makes Integer.parseInt throw, and that exception reaches the caller unwrapped.
        assertInstanceOf(NumberFormatException.class, failure(service.checkForUpdate("1.0.4")));
    }

    @Test
    void downloadChecksTheInstallerHashAndMakesItExecutable() throws Exception {
        LauncherUpdateService service = new LauncherUpdateService();
        byte[] installer = "#!/bin/sh\necho installe\n".getBytes();
        String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(installer));
        Peer.answer("/launcher/ValvaRo-Setup.sh", 200, installer);

        // The hash is sent in upper case, which the service's case-insensitive comparison accepts;
        // the file is named after the last segment of the URL path.
        Path downloaded = service.downloadUpdate(new LauncherUpdateManifest(
                "1.0.5", Peer.BASE + "/launcher/ValvaRo-Setup.sh", sha256.toUpperCase(), false))
                .get(10, SECONDS);
        assertEquals("ValvaRo-Setup.sh", downloaded.getFileName().toString());
        assertTrue(Files.isExecutable(downloaded));

        Peer.answer("/launcher/Altered-Setup.sh", 200, installer);
        assertInstanceOf(IllegalStateException.class, failure(service.downloadUpdate(
                new LauncherUpdateManifest("1.0.5", Peer.BASE + "/launcher/Altered-Setup.sh", "00", false))));
        // Each download gets its own temporary folder, so the search starts at their common parent
        // and goes two levels deep to check that the rejected file was deleted.
        try (Stream<Path> left = Files.find(downloaded.getParent().getParent(), 2,
                (file, attributes) -> file.endsWith("Altered-Setup.sh"))) {
            assertEquals(0, left.count());
        }
    }

    @Test
    void rememberedSessionComesBackUntilItExpiresOrIsTamperedWith() throws Exception {
        RememberedSessionService service = new RememberedSessionService();
        LoginResponse session = new LoginResponse("7", "Steve", "uuid", "t", Instant.now().plusSeconds(60).toString());

        assertTrue(service.save(session));
        // ISO-8859-1 maps every byte to a character, so the binary file can be searched for the
        // username in plain text.
        assertFalse(Files.readString(service.getSessionFile(), StandardCharsets.ISO_8859_1).contains("Steve"));
        assertEquals(session, service.load().orElseThrow());

        byte[] sealed = Files.readAllBytes(service.getSessionFile());
        // Flipping the lowest bit of the last byte makes load return nothing and delete the file.
        sealed[sealed.length - 1] ^= 1;
        Files.write(service.getSessionFile(), sealed);
        assertTrue(service.load().isEmpty());
        assertFalse(Files.exists(service.getSessionFile()));

        // An expired session is still saved, but load discards it and deletes the file.
        assertTrue(service.save(new LoginResponse("7", "Steve", "uuid", "t", Instant.now().minusSeconds(1).toString())));
        assertTrue(service.load().isEmpty());
        assertFalse(Files.exists(service.getSessionFile()));

        // A blank token is refused at save time, so nothing is written.
        assertFalse(service.save(new LoginResponse("7", "Steve", "uuid", " ", "2099-01-01T00:00:00Z")));
    }

    private static String news(String title, String description, String date) {
        return "{\"title\":\"" + title + "\",\"description\":\"" + description + "\",\"date\":\"" + date + "\"}";
    }

    private static Throwable failure(CompletableFuture<?> future) {
        // The test fails if the future succeeds or takes longer than 10 seconds; a failed stage
        // may wrap its cause in CompletionException, so the loop unwraps down to the service's own
        // exception.
        Throwable error = assertThrows(ExecutionException.class, () -> future.get(10, SECONDS)).getCause();
        while (error instanceof CompletionException && error.getCause() != null) {
            error = error.getCause();
        }
        return error;
    }
}
