/*
 * Controls the main screen after login. It holds the session given by setSession, the last started
 * game process and the offsets used to drag the window. Play chains three background steps:
 * installing or updating the game files, asking the auth API for a game ticket with the session
 * token, and launching with the saved settings. Each outcome returns to the FX thread through
 * Platform.runLater. While the game runs, the play button is locked and music is stopped, and
 * watchMinecraftProcess restores both when the process exits. The controller also opens the
 * settings window, logs out back to the login view, loads news on initialization, opens external
 * links, and moves, minimizes or closes the undecorated window.
 */
package fr.valvaro.launcherclient;

import fr.valvaro.launcherclient.model.LauncherSettings;
import fr.valvaro.launcherclient.model.LoginResponse;
import fr.valvaro.launcherclient.service.AuthApiClient;
import fr.valvaro.launcherclient.service.AuthApiException;
import fr.valvaro.launcherclient.service.LauncherMusicService;
import fr.valvaro.launcherclient.service.LauncherNewsService;
import fr.valvaro.launcherclient.service.LauncherSettingsService;
import fr.valvaro.launcherclient.service.MinecraftInstallationException;
import fr.valvaro.launcherclient.service.MinecraftInstallationService;
import fr.valvaro.launcherclient.service.MinecraftLaunchException;
import fr.valvaro.launcherclient.service.MinecraftLaunchService;
import fr.valvaro.launcherclient.service.RememberedSessionService;

import java.awt.Desktop;
import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.util.Objects;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.input.MouseEvent;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class LauncherController {

    /**
     * The API base URL comes from an environment variable, or the fixed default when that variable
     * is unset.
     */
    private final AuthApiClient authApiClient =
        new AuthApiClient(Objects.requireNonNullElse(
                System.getenv("VALVARO_API_URL"), "https://api.game-launcher.example"));

    private final MinecraftInstallationService installationService =
            new MinecraftInstallationService();

    private final LauncherNewsService newsService =
            new LauncherNewsService();

    private final MinecraftLaunchService launchService =
            new MinecraftLaunchService();

    private final LauncherSettingsService settingsService =
            new LauncherSettingsService();

    private final RememberedSessionService rememberedSessionService =
            new RememberedSessionService();

    /**
     * Stays null until setSession is called; onPlay refuses to start without it, and logout clears
     * it.
     */
    private LoginResponse session;
    /**
     * Only the most recently launched process; it is null when none was started, after a failure,
     * or after that process exits.
     */
    private Process minecraftProcess;

    /**
     * Where the mouse was pressed inside the scene, kept so that dragging leaves the cursor at the
     * same spot on the window.
     */
    private double windowDragOffsetX;
    private double windowDragOffsetY;

    private static final String DISCORD_URL =
            "https://discord.gg/example";

    private static final String WEBSITE_URL =
            "https://game-launcher.example";

    @FXML
    private Label usernameLabel;

    @FXML
    private Label infoLabel;

    @FXML
    private Label newsTitleLabel;

    @FXML
    private Label newsDescriptionLabel;

    @FXML
    private Label newsDateLabel;

    @FXML
    private Button playButton;

    @FXML
    private ProgressBar progressBar;

    @FXML
    private Button logoutButton;

    /**
     * Must be called after FXML loading, because usernameLabel is injected then; a null session
     * would fail on username().
     */
    public void setSession(LoginResponse session) {
        this.session = session;
        usernameLabel.setText(session.username());
    }

    @FXML
    private void onPlay() {
        if (session == null) {
            showInformation("Aucune session de connexion.", true);
            return;
        }

        // Blocks a second launch while the previous game process is still alive.
        if (minecraftProcess != null && minecraftProcess.isAlive()) {
            showInformation("Minecraft est déjà lancé.", true);
            return;
        }

        // The disabled play button also blocks logout until preparation ends.
        setPlayLoading(true);

        showInformation("Vérification des fichiers du jeu...", false);
        // Settings are read once, before the background chain, so edits made during preparation
        // apply only to a later launch.
        LauncherSettings launchSettings = settingsService.load();

        // thenCompose starts each step only after the previous one succeeds; any failure skips the
        // remaining steps and reaches whenComplete as the error.
        installationService.installOrUpdate()
                .thenCompose(gamePath -> authApiClient
                .createGameTicket(session.accessToken())
                .thenCompose(ticketResponse -> launchService
                        .launch(
                            gamePath,
                            session,
                            ticketResponse.ticket(),
                            launchSettings
                        )
                )
            )
                .whenComplete((process, error) -> Platform.runLater(() -> {
            // On failure the button and progress bar are reset and the unwrapped cause is shown as
            // a message.
            if (error != null) {
                minecraftProcess = null;
                setPlayLoading(false);
                showInformation(createFriendlyError(error), true);
                return;
            }

            minecraftProcess = process;
            setMinecraftRunning();
            showInformation("Minecraft est lancé. Connexion à ValvaRo...", false);
            watchMinecraftProcess(process);
        }));
    }

    private void watchMinecraftProcess(Process process) {
        // onExit completes on another thread. The identity check keeps an older process's exit
        // from clearing a newer one, though the button and music are still reset.
        process.onExit().thenRun(() -> Platform.runLater(() -> {
            if (minecraftProcess == process) {
                minecraftProcess = null;
            }

            hideProgress();
            playButton.setDisable(false);
            playButton.setText("▶  JOUER");
            showInformation("Minecraft a été fermé.", false);
            LauncherMusicService.start();
        }));
    }

    private void setPlayLoading(boolean loading) {
        playButton.setDisable(loading);
        playButton.setText(loading ? "PRÉPARATION..." : "▶  JOUER");
        // A progress of -1 is JavaFX's indeterminate mode, an animated bar with no percentage.
        progressBar.setProgress(-1);
        progressBar.setVisible(loading);
        // Unmanaged nodes take no layout space, so the hidden bar leaves no gap.
        progressBar.setManaged(loading);
    }

    private void setMinecraftRunning() {
        hideProgress();
        playButton.setDisable(true);
        playButton.setText("EN JEU");
        LauncherMusicService.stop();
    }

    private void hideProgress() {
        progressBar.setVisible(false);
        progressBar.setManaged(false);
    }

    /**
     * The order matters: installation failures get a fixed text, launch and API failures show
     * their own messages, refused connections get a connection text, and anything else gets a
     * generic text.
     */
    private String createFriendlyError(Throwable error) {
        Throwable actualError = unwrap(error);
        actualError.printStackTrace();

        if (actualError instanceof MinecraftInstallationException) {
            return "Impossible d’installer ou de mettre à jour Minecraft.";
        }

        if (actualError instanceof MinecraftLaunchException) {
            return actualError.getMessage();
        }

        if (actualError instanceof AuthApiException apiException) {
            return apiException.getMessage();
        }

        if (actualError instanceof ConnectException) {
            return "Impossible de contacter l’API.";
        }

        return "Une erreur est survenue pendant la préparation du jeu.";
    }

    /**
     * Also unwraps ExecutionException; for example,
     * ExecutionException(CompletionException(ConnectException)) gives the ConnectException, which
     * maps to the connection message.
     */
    private Throwable unwrap(Throwable error) {
        Throwable current = error;

        while ((current instanceof CompletionException
                || current instanceof ExecutionException)
                && current.getCause() != null) {
            current = current.getCause();
        }

        return current;
    }

    private void showInformation(
            String message,
            boolean error
    ) {
        infoLabel.setText(message);
        infoLabel.setVisible(true);
        infoLabel.setManaged(true);

        // Red text for errors and green otherwise.
        infoLabel.setStyle(
                error
                        ? "-fx-text-fill: #ff768f;"
                        : "-fx-text-fill: #72e3a6;"
        );
    }

    @FXML
    private void onWindowPressed(
            MouseEvent event
    ) {
        // With a press at scene point (200, 30) and a drag to screen point (900, 430), the handler
        // below moves the stage to (700, 400).
        windowDragOffsetX = event.getSceneX();
        windowDragOffsetY = event.getSceneY();
    }

    @FXML
    private void onWindowDragged(
            MouseEvent event
    ) {
        Stage stage = getStage();

        stage.setX(
                event.getScreenX()
                        - windowDragOffsetX
        );

        stage.setY(
                event.getScreenY()
                        - windowDragOffsetY
        );
    }

    @FXML
    private void onMinimize() {
        getStage().setIconified(true);
    }

    @FXML
    private void onClose() {
        getStage().close();
    }

    /**
     * Only works while playButton belongs to a scene shown in a Stage.
     */
    private Stage getStage() {
        return (Stage) playButton
                .getScene()
                .getWindow();
    }

    @FXML
    private void onDiscord() {
        openExternalUrl(DISCORD_URL);
    }

    @FXML
    private void onSettings() {
        try {
            // The settings window blocks only its owner. showAndWait returns after it closes, and
            // only then is isSaved read.
            FXMLLoader loader = new FXMLLoader(
                    LauncherController.class.getResource(
                    "/fr/valvaro/launcherclient/settings-view.fxml"
                    )
            );

            Parent settingsRoot = loader.load();

            Stage settingsStage = new Stage();
            settingsStage.initOwner(getStage());
            settingsStage.initModality(Modality.WINDOW_MODAL);
            settingsStage.initStyle(StageStyle.UNDECORATED);
            settingsStage.setTitle("Paramètres ValvaRo");
            settingsStage.setResizable(false);
            settingsStage.setScene(new Scene(settingsRoot));

            SettingsController settingsController =
                    loader.getController();

            // Receives the shared settings service and freshly loaded settings, so a save affects
            // the next settingsService.load() in onPlay.
            settingsController.configure(
                    settingsStage,
                    settingsService,
                    settingsService.load()
            );

            settingsStage.centerOnScreen();
            settingsStage.showAndWait();

            if (settingsController.isSaved()) {
                showInformation(
                        "Paramètres enregistrés. Ils seront appliqués au prochain lancement.",
                        false
                );
            }
        } catch (IOException exception) {
            exception.printStackTrace();
            showInformation("Impossible d’ouvrir les paramètres.", true);
        }
    }

    @FXML
    private void onLogout() {
        if (minecraftProcess != null && minecraftProcess.isAlive()) {
            showInformation("Ferme Minecraft avant de te déconnecter.", true);
            return;
        }

        // The play button is disabled during preparation and while the game runs.
        if (playButton.isDisabled()) {
            showInformation("Attends la fin de la préparation du jeu.", true);
            return;
        }

        logoutButton.setDisable(true);
        showInformation("Déconnexion...", false);

        // When there is no session, logout is still called, with a null token.
        String accessToken = session == null ? null : session.accessToken();

        // The error is ignored: the remembered session and the local session are cleared and the
        // login view opens even if the API call fails.
        authApiClient.logout(accessToken)
                .whenComplete((unused, error) -> Platform.runLater(() -> {
                    rememberedSessionService.clear();
                    session = null;
                    openLoginScreen();
                }));
    }

    private void openLoginScreen() {
        try {
            FXMLLoader loader = new FXMLLoader(
                    LauncherController.class.getResource(
                            "/fr/valvaro/launcherclient/login-view.fxml"
                    )
            );

            Parent loginRoot = loader.load();
            // Swaps the root of the same scene, so the window stays while this controller's view
            // is discarded.
            playButton.getScene().setRoot(loginRoot);
        } catch (IOException exception) {
            // Only the button is restored here, because the session and the remembered session
            // were already cleared.
            logoutButton.setDisable(false);
            showInformation("Impossible de revenir à l’écran de connexion.", true);
        }
    }

    @FXML
    private void initialize() {
        // FXMLLoader calls this after injecting the fields, so the labels exist when the news
        // arrives.
        loadLatestNews();
    }

    private void loadLatestNews() {
        newsService.loadLatestNews()
                .whenComplete((news, error) ->
                        Platform.runLater(() -> {
                            // A failed news load is only logged, and the labels keep their FXML
                            // contents.
                            if (error != null) {
                                error.printStackTrace();
                                return;
                            }

                            newsTitleLabel.setText(news.title());
                            newsDescriptionLabel.setText(news.description());
                            newsDateLabel.setText("VALVARO • " + news.date());
                        })
                );
    }

    @FXML
    private void onWebSite() {
        openExternalUrl(WEBSITE_URL);
    }

    private void openExternalUrl(String url) {
        try {
            // Both checks are needed because a desktop can be supported without the browse action.
            if (!Desktop.isDesktopSupported()) {
                showInformation("Impossible d’ouvrir automatiquement le lien.", true);
                return;
            }

            Desktop desktop = Desktop.getDesktop();

            if (!desktop.isSupported(Desktop.Action.BROWSE)) {
                showInformation("Impossible d’ouvrir automatiquement le lien.", true);
                return;
            }

            // URI.create throws IllegalArgumentException on malformed text, which the catch
            // reports the same way as an I/O failure.
            desktop.browse(URI.create(url));
        } catch (IOException | IllegalArgumentException exception) {
            showInformation("Impossible d’ouvrir le lien.", true);
        }
    }
}
