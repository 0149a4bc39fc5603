/*
 * Drives the launcher's screens end to end on the JavaFX thread through Fx, against the local HTTP
 * server in Peer. Each test first resets Peer, which clears answers and the request log and
 * restarts the server if it was stopped, and removes any remembered session file. Answers are
 * registered before a screen is shown because screens call the server as soon as they load.
 * Results are then read from labels, dialogs, Peer's request log, files and, for music and the
 * game, JVM and process state.
 */
package fr.valvaro.launcherclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.valvaro.launcherclient.model.LauncherSettings;
import fr.valvaro.launcherclient.model.LoginResponse;
import fr.valvaro.launcherclient.service.LauncherMusicService;
import fr.valvaro.launcherclient.service.LauncherSettingsService;
import fr.valvaro.launcherclient.service.RememberedSessionService;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;

import javafx.event.Event;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.media.MediaPlayer;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * One test a job of the launcher, through its screens as the program joins them.
 */
class LauncherJobsTest {
    /**
     * JSON fields without braces, spliced into both the login and the /api/auth/me answers.
     */
    private static final String ACCOUNT =
            "\"accountId\":\"7\",\"username\":\"Steve\",\"minecraftUuid\":\"8667ba71-b85a-4004-af54-457a9734eed7\"";
    /**
     * Expires one hour after the class loads, so a session saved from it still counts as valid;
     * its token shows up in the request log as "Bearer token-1".
     */
    private static final LoginResponse SESSION = new LoginResponse("7", "Steve",
            "8667ba71-b85a-4004-af54-457a9734eed7", "token-1", Instant.now().plusSeconds(3600).toString());

    private final RememberedSessionService rememberedSessions = new RememberedSessionService();

    @BeforeEach
    void reset() {
        Peer.reset();
        rememberedSessions.clear();
    }

    @Test
    void startOpensTheLoginWindowAndChecksForAnUpdate() {
        // With 1.0.4 no dialog appears and with 1.0.5 one does, so the running version is at least
        // 1.0.4 and below 1.0.5; the hash "00" never matches a real SHA-256.
        Peer.answer("/launcher/update.json", 200, manifest("1.0.4", "00", false));
        Stage stage = startApplication();

        Fx.run(() -> {
            assertTrue(stage.isShowing());
            assertEquals(StageStyle.UNDECORATED, stage.getStyle());
            assertEquals(1100, stage.getScene().getWidth());
            assertEquals(650, stage.getScene().getHeight());
            assertNotNull(Fx.find(stage.getScene(), "loginCard"));
        });
        // The update check is asynchronous, so it is awaited through the log; no Authorization
        // header was sent, which the log records as "null".
        Fx.await(() -> Peer.REQUESTS.contains("GET /launcher/update.json null"));
        Fx.run(() -> {
            stage.close();
            // Version 1.0.4 is not newer, so closing the window leaves no dialog behind.
            assertNull(Fx.dialog());
        });
    }

    @Test
    void aNewerVersionShowsTheUpdateDialog() {
        Peer.answer("/launcher/update.json", 200, manifest("1.0.5", "00", false));
        Stage stage = startApplication();

        // The dialog only appears once the asynchronous check has answered, so it is polled for.
        DialogPane dialog = Fx.await(Fx::dialog);
        Fx.run(() -> {
            assertTrue(dialog.getContentText().contains("Nouvelle version : 1.0.5"));
            assertEquals(List.of("METTRE À JOUR", "PLUS TARD"), dialog.getButtonTypes().stream().map(ButtonType::getText).toList());
            ((Button) dialog.lookupButton(dialog.getButtonTypes().get(1))).fire();
        });
        // Choosing "PLUS TARD" closes the dialog and leaves the launcher window open.
        Fx.await(() -> Fx.dialog() == null && stage.isShowing());
        Fx.run(() -> {
            stage.close();
        });
    }

    @Test
    void aMandatoryUpdateWhoseHashDiffersShowsTheErrorDialog() {
        // The installer is served with a 200, but its bytes cannot match the hash "00", so the
        // download fails at verification; mandatory true leaves a single button.
        Peer.answer("/launcher/ValvaRo-Setup-1.0.5.sh", 200, "#!/bin/sh\n");
        Peer.answer("/launcher/update.json", 200, manifest("1.0.5", "00", true));
        Stage stage = startApplication();

        DialogPane dialog = Fx.await(Fx::dialog);
        Fx.run(() -> {
            assertEquals(List.of("METTRE À JOUR"), dialog.getButtonTypes().stream().map(ButtonType::getText).toList());
            ((Button) dialog.lookupButton(dialog.getButtonTypes().get(0))).fire();
        });
        // The download shows its own dialog first, so this waits for the one whose header starts
        // with "Échec".
        DialogPane error = Fx.await(() -> Optional.ofNullable(Fx.dialog())
                .filter(pane -> pane.getHeaderText().startsWith("Échec")).orElse(null));
        Fx.run(() -> {
            assertEquals("Impossible de télécharger ou de vérifier la mise à jour.", error.getContentText());
            ((Button) error.lookupButton(ButtonType.OK)).fire();
        });
        // The progress dialog is closed too, so no dialog is left.
        Fx.await(() -> Fx.dialog() == null);
        Fx.run(() -> {
            stage.close();
        });
    }

    @Test
    void musicLoopsAndStopsWhenTheWindowHides() throws Exception {
        Peer.answer("/launcher/update.json", 200, manifest("1.0.4", "00", false));
        Stage stage = startApplication();

        // The player sits in a private static field and is read on the JavaFX thread; INDEFINITE
        // cycles means the music loops.
        MediaPlayer player = Fx.call(LauncherJobsTest::musicPlayer);
        assertEquals(MediaPlayer.INDEFINITE, player.getCycleCount());
        Fx.run(() -> {
            stage.hide();
            // Hiding the window must drop the player, leaving the field null.
            assertNull(musicPlayer());
        });
    }

    @Test
    void loginRefusesABlankIdentifierAndOpensTheLauncherForAKnownAccount() {
        Peer.answer("/api/auth/login", 200, "{" + ACCOUNT + ",\"accessToken\":\"token-1\",\"expiresAt\":\"2099-01-01T00:00:00Z\"}");
        Scene root = Fx.scene("login-view.fxml");

        Fx.run(() -> {
            // An identifier of only spaces is refused locally: the message is set and no request
            // reaches the server.
            Fx.<TextField>find(root, "identifierField").setText("   ");
            Fx.<TextField>find(root, "passwordField").setText("diamant123");
            Fx.<Button>find(root, "loginButton").fire();
            assertEquals("Entre ton e-mail ou ton pseudo.", Fx.<Label>find(root, "messageLabel").getText());
            assertTrue(Peer.REQUESTS.isEmpty());

            // Surrounding spaces are accepted this time, and the login answer returns the account
            // named Steve.
            Fx.<TextField>find(root, "identifierField").setText(" steve ");
            Fx.<Button>find(root, "loginButton").fire();
        });
        // usernameLabel only exists on the launcher screen, so finding it means the login screen
        // was replaced.
        Label username = Fx.await(() -> Fx.find(root, "usernameLabel"));
        Fx.run(() -> assertEquals("Steve", username.getText()));
        assertFalse(Files.exists(rememberedSessions.getSessionFile()));
        close(root);
    }

    @Test
    void rememberedSessionIsCheckedOnTheNextStart() {
        // save succeeds because SESSION has a token and an expiry in the future.
        assertTrue(rememberedSessions.save(SESSION));
        Peer.answer("/api/auth/me", 200, "{" + ACCOUNT + "}");
        Scene accepted = Fx.scene("login-view.fxml");
        Fx.await(() -> Fx.find(accepted, "usernameLabel"));
        // The login screen checks the stored session by calling /api/auth/me with its token.
        assertTrue(Peer.REQUESTS.contains("GET /api/auth/me Bearer token-1"));
        close(accepted);

        // With the server stopped the connection fails, which is a different path from a refused
        // session.
        Peer.stop();
        Scene unreachable = Fx.scene("login-view.fxml");
        Fx.await(() -> Fx.<Label>find(unreachable, "messageLabel").getText().startsWith("Impossible de contacter l’API"));
        // An unreachable API keeps the stored session for a later try; only a 401 below deletes
        // it.
        assertTrue(Files.exists(rememberedSessions.getSessionFile()));
        close(unreachable);

        // reset starts a new server, since stop left none.
        Peer.reset();
        Peer.answer("/api/auth/me", 401, "{}");
        Scene rejected = Fx.scene("login-view.fxml");
        Fx.await(() -> "Ta session mémorisée a expiré. Connecte-toi à nouveau."
                .equals(Fx.<Label>find(rejected, "messageLabel").getText()));
        assertFalse(Files.exists(rememberedSessions.getSessionFile()));
        close(rejected);
    }

    @Test
    void launcherShowsTheLatestNewsOrKeepsThePlaceholder() {
        // The title comes back stripped, and the date is shown after the "VALVARO • " prefix.
        Peer.answer("/launcher/news.json", 200, "{\"title\":\" Saison 2 \",\"description\":\"Carte neuve\",\"date\":\"17/12\"}");
        Scene root = launcherScreen();
        Fx.await(() -> "Saison 2".equals(Fx.<Label>find(root, "newsTitleLabel").getText()));
        Fx.run(() -> assertEquals("VALVARO • 17/12", Fx.<Label>find(root, "newsDateLabel").getText()));
        close(root);

        Peer.answer("/launcher/news.json", 200, "{\"title\":\"Sans description\"}");
        Scene placeholder = launcherScreen();
        // Nothing on screen changes for a rejected item, so the test waits for this screen's
        // request, the second in the log since the first screen, before checking that the
        // placeholder title stayed.
        Fx.await(() -> Peer.REQUESTS.size() == 2);
        Fx.run(() -> assertEquals("Actualités ValvaRo", Fx.<Label>find(placeholder, "newsTitleLabel").getText()));
        close(placeholder);
    }

    @Test
    void playInstallsTheGameAndStartsItWithTheTicket() throws Exception {
        byte[] mod = "valvaro auth mod".getBytes();
        Peer.answer("/launcher/valvaro_auth.jar", 200, mod);
        // The SHA-1 is computed from the served bytes so that the mod download passes its check.
        Peer.answer("/launcher/mods.json", 200, "[{\"name\":\"valvaro_auth.jar\",\"url\":\"" + Peer.BASE
                + "/launcher/valvaro_auth.jar\",\"sha1\":\"" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(mod)) + "\"}]");
        // The ticket endpoint must answer 201; ServiceRulesTest shows that a 200 is refused.
        Peer.answer("/api/game/tickets", 201, "{\"ticket\":\"ticket-42\",\"expiresAt\":\"2099-01-01T00:00:00Z\"}");
        Scene root = launcherScreen();
        Button play = Fx.find(root, "playButton");

        Fx.run(() -> {
            play.fire();
        });
        // "EN JEU" on the play button means the game process is running; the music is stopped
        // meanwhile.
        Fx.await(() -> "EN JEU".equals(play.getText()));
        assertNull(Fx.call(LauncherJobsTest::musicPlayer));
        // Finds the launched game among this JVM's child processes by a marker in its command
        // line.
        ProcessHandle game = ProcessHandle.current().children()
                .filter(child -> child.info().commandLine().orElse("").contains("StandInGame"))
                .findFirst().orElseThrow();
        // The UUID is passed on the command line without its dashes.
        assertTrue(game.info().commandLine().orElseThrow().contains("--username Steve --uuid 8667ba71b85a4004af54457a9734eed7"));
        // Reads the process environment from /proc, which shows the ticket is passed as an
        // environment variable, not as an argument.
        assertTrue(Files.readString(Path.of("/proc", Long.toString(game.pid()), "environ")).contains("VALVARO_GAME_TICKET=ticket-42"));
        assertTrue(Peer.REQUESTS.contains("POST /api/game/tickets Bearer token-1"));

        // Ending the process returns the button to its play state, shows a closing message and
        // restarts the music, which is then stopped so it does not reach later tests.
        game.destroy();
        Fx.await(() -> "▶  JOUER".equals(play.getText()) && !play.isDisabled());
        Fx.run(() -> {
            assertEquals("Minecraft a été fermé.", Fx.<Label>find(root, "infoLabel").getText());
            assertNotNull(musicPlayer());
            LauncherMusicService.stop();
        });
        close(root);
    }

    @Test
    void settingsAreShownCheckedAndSaved() throws Exception {
        LauncherSettingsService settingsService = new LauncherSettingsService();
        // A stored file is written first so the screen has known values to show.
        settingsService.save(new LauncherSettings(1366, 768, false, 6144));
        FXMLLoader loader = Fx.show("settings-view.fxml");
        SettingsController controller = loader.getController();
        Scene root = loader.<Parent>getRoot().getScene();

        Fx.run(() -> {
            // configure hands the controller its stage, service and current settings; the form is
            // only filled after this call.
            controller.configure((Stage) root.getWindow(), settingsService, settingsService.load());
            ComboBox<String> resolution = Fx.find(root, "resolutionComboBox");
            assertEquals("1366x768", resolution.getValue());
            // A width of 640 is below the allowed 800, so saving keeps the window open and shows
            // the range.
            resolution.getEditor().setText("640x480");
            Fx.<Button>find(root, "saveButton").fire();
            assertEquals("La largeur doit être comprise entre 800 et 7680.", Fx.<Label>find(root, "settingsMessageLabel").getText());

            // The multiplication sign and the spaces are accepted as a separator, and a valid save
            // closes the window.
            resolution.getEditor().setText("1920 × 1080");
            Fx.<Button>find(root, "saveButton").fire();
            assertTrue(controller.isSaved());
            assertFalse(root.getWindow().isShowing());
        });
        // Only the resolution changed; the flag and the 6144 value are kept from the stored file.
        assertEquals(new LauncherSettings(1920, 1080, false, 6144), settingsService.load());
    }

    @Test
    void logoutWaitsForThePreparationThenReturnsToTheLoginScreen() {
        // A saved session is needed so the test can check that logout deletes it.
        assertTrue(rememberedSessions.save(SESSION));
        Peer.answer("/api/auth/logout", 204, "");
        Scene root = launcherScreen();

        Fx.run(() -> {
            // While the play button is disabled, logout is refused with a message and nothing is
            // sent.
            Fx.<Button>find(root, "playButton").setDisable(true);
            Fx.<Button>find(root, "logoutButton").fire();
            assertEquals("Attends la fin de la préparation du jeu.", Fx.<Label>find(root, "infoLabel").getText());
            Fx.<Button>find(root, "playButton").setDisable(false);
            Fx.<Button>find(root, "logoutButton").fire();
        });
        // loginCard belongs to the login view, so its presence means the screen switched back.
        Fx.await(() -> Fx.find(root, "loginCard"));
        assertTrue(Peer.REQUESTS.contains("POST /api/auth/logout Bearer token-1"));
        assertFalse(Files.exists(rememberedSessions.getSessionFile()));
        close(root);
    }

    @Test
    void linkButtonsSayWhyTheyCannotOpenTheBrowser() {
        Scene root = Fx.scene("login-view.fxml");
        Fx.run(() -> {
            Fx.<Button>find(root, "discordButton").fire();
            // The test expects opening the link to fail here and the reason to appear in the
            // message label.
            assertTrue(Fx.<Label>find(root, "messageLabel").getText().startsWith("Impossible d’ouvrir"));
        });
        close(root);
    }

    @Test
    void windowIsDraggedMinimizedAndClosed() {
        Scene root = Fx.scene("login-view.fxml");
        Fx.run(() -> {
            Stage stage = (Stage) root.getWindow();
            // Pressing at scene point (40, 10) and dragging to screen point (500, 300) moves the
            // stage to 500 − 40 = 460 and 300 − 10 = 290.
            Event.fireEvent(root.getRoot(), mouse(MouseEvent.MOUSE_PRESSED, 40, 10, 0, 0));
            Event.fireEvent(root.getRoot(), mouse(MouseEvent.MOUSE_DRAGGED, 0, 0, 500, 300));
            assertEquals(460, stage.getX());
            assertEquals(290, stage.getY());

            Fx.<Button>find(root, "minimizeButton").fire();
            assertTrue(stage.isIconified());
            Fx.<Button>find(root, "closeButton").fire();
            assertFalse(stage.isShowing());
        });
    }

    /**
     * start must run on the JavaFX thread; it builds the login window and starts the update check.
     */
    private static Stage startApplication() {
        return Fx.call(() -> {
            Stage stage = new Stage();
            new HelloApplication().start(stage);
            return stage;
        });
    }

    private static Scene launcherScreen() {
        FXMLLoader loader = Fx.show("launcher-view.fxml");
        // The session is set after loading because the launcher view needs a logged-in account to
        // show and use.
        Fx.run(() -> ((LauncherController) loader.getController()).setSession(SESSION));
        return loader.<Parent>getRoot().getScene();
    }

    private static void close(Scene scene) {
        // Hiding the window is enough to end the screen and stop its music.
        Fx.run(() -> scene.getWindow().hide());
    }

    /**
     * The field is static, so get takes null as its target.
     */
    private static MediaPlayer musicPlayer() throws ReflectiveOperationException {
        Field player = LauncherMusicService.class.getDeclaredField("mediaPlayer");
        player.setAccessible(true);
        return (MediaPlayer) player.get(null);
    }

    private static MouseEvent mouse(javafx.event.EventType<MouseEvent> type, double sceneX, double sceneY,
                                    double screenX, double screenY) {
        // A primary-button event with a click count of 1; the boolean flags set no modifier key,
        // and only the flag after the four modifiers is true.
        return new MouseEvent(type, sceneX, sceneY, screenX, screenY, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, false, false, false, null);
    }

    /**
     * Each manifest points at the same installer path whatever version it names.
     */
    private static String manifest(String version, String sha256, boolean mandatory) {
        return "{\"version\":\"" + version + "\",\"downloadUrl\":\"" + Peer.BASE
                + "/launcher/ValvaRo-Setup-1.0.5.sh\",\"sha256\":\"" + sha256 + "\",\"mandatory\":" + mandatory + "}";
    }
}
