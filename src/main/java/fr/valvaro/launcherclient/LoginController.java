/*
 * Runs the login window: on load it positions the card and, if a remembered session exists, checks
 * its token with the API and opens the launcher view directly; otherwise onLogin sends the typed
 * identifier and password. Both API calls finish off the JavaFX thread, so their callbacks post
 * every UI change through Platform.runLater, and setLoading disables the form while a call is
 * pending. On success the session is kept in currentSession, saved or cleared according to the
 * checkbox, and the scene root is swapped for the launcher view. The class also opens external
 * links and handles dragging, minimizing and closing the undecorated window.
 */
package fr.valvaro.launcherclient;

import fr.valvaro.launcherclient.config.LayoutConfig;
import fr.valvaro.launcherclient.model.LoginResponse;
import fr.valvaro.launcherclient.service.AuthApiClient;
import fr.valvaro.launcherclient.service.AuthApiException;
import fr.valvaro.launcherclient.service.RememberedSessionService;

import java.awt.Desktop;
import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.util.Objects;
import java.util.concurrent.CompletionException;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class LoginController {

    /**
     * The API base URL comes from the VALVARO_API_URL environment variable and falls back to the
     * fixed default only when that variable is unset.
     */
    private final AuthApiClient authApiClient = new AuthApiClient(
            Objects.requireNonNullElse(System.getenv("VALVARO_API_URL"), "https://api.game-launcher.example"));
    private final RememberedSessionService rememberedSessionService = new RememberedSessionService();

    /**
     * The last session the server accepted, set by both the automatic and the manual path, and
     * reset to null after a failed manual login.
     */
    private LoginResponse currentSession;

    /**
     * Pointer position inside the scene at press time; subtracting it from the screen position
     * while dragging keeps the window under the same grab point.
     */
    private double windowDragOffsetX;
    private double windowDragOffsetY;

    @FXML
    private TextField identifierField;

    @FXML
    private PasswordField passwordField;

    @FXML
    private CheckBox rememberMeCheckBox;

    @FXML
    private Label messageLabel;

    @FXML
    private Button loginButton;

    @FXML
    private VBox loginCard;

    /**
     * Lien vers ton Discord.
     * Modifie cette valeur si besoin.
     */
    private static final String DISCORD_URL =
            "https://discord.gg/example-invite";

    /**
     * Lien vers le site web.
     * Modifie cette valeur si besoin.
     */
    private static final String WEBSITE_URL =
            "https://game-launcher.example";

    @FXML
    private void initialize() {
        loginCard.setPrefWidth(LayoutConfig.LOGIN_CARD_WIDTH);
        AnchorPane.setTopAnchor(loginCard, LayoutConfig.LOGIN_CARD_TOP);
        AnchorPane.setRightAnchor(loginCard, LayoutConfig.LOGIN_CARD_RIGHT);

        // Runs only after FXML injection, because the automatic login touches the checkbox, the
        // message label and the buttons.
        attemptAutomaticLogin();
    }

    private void attemptAutomaticLogin() {
        // When nothing is remembered, nothing happens and the form stays empty and enabled.
        rememberedSessionService.load().ifPresent(savedSession -> {
            // Ticked so that, if verification fails for a non-API reason and the user logs in by
            // hand, the session is remembered again.
            rememberMeCheckBox.setSelected(true);
            setLoading(true);
            showMessage("Vérification de la session mémorisée...", false);

            authApiClient.getCurrentUser(savedSession.accessToken())
                    .whenComplete((account, error) -> Platform.runLater(() -> {
                        setLoading(false);

                        if (error != null) {
                            Throwable cause = unwrap(error);
                            // An API rejection means the stored token is no longer accepted, so it
                            // is deleted; other failures, such as a refused connection, keep it
                            // for the next start.
                            if (cause instanceof AuthApiException) {
                                rememberedSessionService.clear();
                                rememberMeCheckBox.setSelected(false);
                                showMessage("Ta session mémorisée a expiré. Connecte-toi à nouveau.", true);
                            } else {
                                showMessage(createFriendlyError(error), true);
                            }
                            return;
                        }

                        // Combines the account details returned by the API with the token and
                        // expiry already held in the saved session.
                        LoginResponse verifiedSession = new LoginResponse(
                                account.accountId(),
                                account.username(),
                                account.minecraftUuid(),
                                savedSession.accessToken(),
                                savedSession.expiresAt()
                        );

                        currentSession = verifiedSession;
                        openLauncher(verifiedSession);
                    }));
        });
    }

    @FXML
    private void onDiscord() {
        try {
            // Both checks are needed: getDesktop throws when the desktop is unsupported, and
            // BROWSE can be unavailable even when it is supported.
            if (!Desktop.isDesktopSupported()) {
                showMessage(
                        "Impossible d’ouvrir automatiquement Discord.",
                        true
                );

                return;
            }

            Desktop desktop = Desktop.getDesktop();

            if (!desktop.isSupported(Desktop.Action.BROWSE)) {
                showMessage(
                        "Impossible d’ouvrir automatiquement Discord.",
                        true
                );

                return;
            }

            desktop.browse(
                    URI.create(DISCORD_URL)
            );

        } catch (IOException | IllegalArgumentException exception) {
            // IllegalArgumentException covers a malformed URI from URI.create; IOException covers
            // a browser that cannot be launched.
            showMessage(
                    "Impossible d’ouvrir le lien Discord.",
                    true
            );
        }
    }

    @FXML
    private void onWebSite() {
        try {
            // Same sequence as onDiscord, with the website URL and its own messages.
            if (!Desktop.isDesktopSupported()) {
                showMessage(
                        "Impossible d’ouvrir automatiquement le site web.",
                        true
                );

                return;
            }

            Desktop desktop = Desktop.getDesktop();

            if (!desktop.isSupported(Desktop.Action.BROWSE)) {
                showMessage(
                        "Impossible d’ouvrir automatiquement le site web.",
                        true
                );

                return;
            }

            desktop.browse(
                    URI.create(WEBSITE_URL)
            );

        } catch (IOException | IllegalArgumentException exception) {
            showMessage(
                    "Impossible d’ouvrir le lien du site web.",
                    true
            );
        }
    }

    @FXML
    private void onLogin() {
        // Only the identifier is trimmed; the password is sent exactly as typed.
        String identifier = identifierField.getText().trim();
        String password = passwordField.getText();

        if (identifier.isBlank()) {
            showMessage("Entre ton e-mail ou ton pseudo.", true);
            identifierField.requestFocus();
            return;
        }

        // A password made only of spaces is still rejected here, even though non-blank passwords
        // keep their spaces.
        if (password.isBlank()) {
            showMessage("Entre ton mot de passe.", true);
            passwordField.requestFocus();
            return;
        }

        // Disabling the form first prevents a second submission while the request is pending.
        setLoading(true);
        hideMessage();

        authApiClient.login(identifier, password, rememberMeCheckBox.isSelected())
                .whenComplete((response, error) -> Platform.runLater(() -> {
                    setLoading(false);

                    if (error != null) {
                        // On any failure the password is cleared but the identifier is kept for
                        // the retry.
                        currentSession = null;
                        passwordField.clear();
                        showMessage(createFriendlyError(error), true);
                        return;
                    }

                    currentSession = response;

                    // The checkbox is disabled during the call, so reading it now gives the same
                    // value that was sent with the request.
                    if (rememberMeCheckBox.isSelected()) {
                        boolean sessionSaved = rememberedSessionService.save(response);
                        // If saving fails, the launcher is not opened; with the box unticked, the
                        // next attempt clears the stored session and proceeds.
                        if (!sessionSaved) {
                            showMessage(
                                    "Connexion réussie, mais la session n’a pas pu être mémorisée. Décoche la case pour continuer.",
                                    true
                            );
                            return;
                        }
                    } else {
                        // Unticking removes any previously stored session, so the next start does
                        // not log in automatically.
                        rememberedSessionService.clear();
                    }

                    openLauncher(response);
                }));
    }

    private void openLauncher(LoginResponse response) {
        try {
            FXMLLoader loader = new FXMLLoader(
                    LoginController.class.getResource("/fr/valvaro/launcherclient/launcher-view.fxml")
            );

            // load throws IOException if the view resource is missing or malformed, which is
            // reported below instead of crashing.
            Parent launcherRoot = loader.load();

            // The controller exists only after load, so setSession must come after it and before
            // the view is shown.
            LauncherController launcherController = loader.getController();
            launcherController.setSession(response);

            // Replacing the root keeps the same scene and stage, so window position and size carry
            // over to the launcher view.
            loginButton.getScene().setRoot(launcherRoot);

        } catch (IOException exception) {
            showMessage("Impossible d’ouvrir l’écran du launcher.", true);
        }
    }

    private void setLoading(boolean loading) {
        identifierField.setDisable(loading);
        passwordField.setDisable(loading);
        rememberMeCheckBox.setDisable(loading);
        loginButton.setDisable(loading);
        loginButton.setText(loading ? "CONNEXION..." : "SE CONNECTER");
    }

    private String createFriendlyError(Throwable error) {
        // AuthApiException gives the server's own message; ConnectException means the API is
        // unreachable; anything else gets a generic text.
        Throwable cause = unwrap(error);

        if (cause instanceof AuthApiException apiException) {
            return apiException.getMessage();
        }

        if (cause instanceof ConnectException) {
            return "Impossible de contacter l’API. Vérifie qu’elle est lancée.";
        }

        return "Une erreur est survenue pendant la connexion.";
    }

    private Throwable unwrap(Throwable error) {
        Throwable current = error;
        // Peels nested CompletionException wrappers, stopping at one with no cause so null is
        // never returned; CompletionException(CompletionException(ConnectException)) yields the
        // ConnectException.
        while (current instanceof CompletionException && current.getCause() != null) {
            current = current.getCause();
        }

        return current;
    }

    private void hideMessage() {
        messageLabel.setVisible(false);
        // Unmanaging removes the label from layout so it leaves no empty gap; hiding it alone
        // would keep its space.
        messageLabel.setManaged(false);
    }

    private void showMessage(String message, boolean error) {
        messageLabel.setText(message);
        // Both classes are removed first so a label switching between error and success never
        // carries both styles.
        messageLabel.getStyleClass().removeAll("message-error", "message-success");
        messageLabel.getStyleClass().add(error ? "message-error" : "message-success");
        messageLabel.setVisible(true);
        messageLabel.setManaged(true);
    }

    @FXML
    private void onWindowPressed(MouseEvent event) {
        windowDragOffsetX = event.getSceneX();
        windowDragOffsetY = event.getSceneY();
    }

    @FXML
    private void onWindowDragged(MouseEvent event) {
        Stage stage = getStage();
        // Example: pressed at scene point (40, 10), dragged to screen point (500, 300), the stage
        // moves to (460, 290).
        stage.setX(event.getScreenX() - windowDragOffsetX);
        stage.setY(event.getScreenY() - windowDragOffsetY);
    }

    @FXML
    private void onMinimize() {
        getStage().setIconified(true);
    }

    @FXML
    private void onClose() {
        getStage().close();
    }

    private Stage getStage() {
        // Assumes the login button sits in a scene whose window is a Stage.
        return (Stage) loginButton.getScene().getWindow();
    }
}
