/*
 * Starts the JavaFX window by loading the login view into a fixed-size, undecorated stage, starts
 * background music, and then asks the update service in the background whether a version newer
 * than the hard-coded one exists. The update service completes on other threads, so each result is
 * handed back to the FX thread with Platform.runLater before any dialog is touched. An available
 * update leads to a dialog, then a download under a progress alert that cannot be dismissed, then
 * starting the downloaded installer and exiting. A failure at any step is logged, and failures in
 * the download or installer steps are also shown in an error alert. Music is stopped when the
 * stage hides, when the application stops and before the installer starts; stop() also closes the
 * update service.
 */
package fr.valvaro.launcherclient;

import fr.valvaro.launcherclient.model.LauncherUpdateManifest;
import fr.valvaro.launcherclient.service.LauncherMusicService;
import fr.valvaro.launcherclient.service.LauncherUpdateService;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.CompletionException;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class HelloApplication extends Application {
    /**
     * Installed version sent to the update check and shown in the dialog; it is the only source of
     * the installed version in this class.
     */
    private static final String CURRENT_VERSION = "1.0.4";

    private final LauncherUpdateService updateService = new LauncherUpdateService();

    @Override
    public void start(Stage primaryStage) throws IOException {
        FXMLLoader fxmlLoader = new FXMLLoader(
                HelloApplication.class.getResource("login-view.fxml")
        );

        // The window keeps this 1100 by 650 size because resizing is turned off below.
        Scene scene = new Scene(fxmlLoader.load(), 1100, 650);

        // JavaFX only accepts initStyle before the stage is first shown, so this must stay ahead
        // of show().
        primaryStage.initStyle(StageStyle.UNDECORATED);
        primaryStage.setTitle("ValvaRo Launcher");

        primaryStage.setResizable(false);

        primaryStage.setScene(scene);
        primaryStage.centerOnScreen();

        // Stops the music however the window goes away, not only through stop().
        primaryStage.setOnHidden(event ->
                LauncherMusicService.stop()
        );

        primaryStage.show();

        LauncherMusicService.start();
        // Runs after show() so the stage already exists as the owner of any update dialog.
        checkForUpdates(primaryStage);
    }

    private void checkForUpdates(Stage ownerStage) {
        // whenComplete runs on whichever thread completes the future, and JavaFX dialogs must be
        // built on the FX thread, hence runLater.
        updateService.checkForUpdate(CURRENT_VERSION)
                .whenComplete((availableUpdate, error) -> Platform.runLater(() -> {
                    // A failed check is only logged, and the launcher stays usable on the current
                    // version.
                    if (error != null) {
                        unwrap(error).printStackTrace();
                        return;
                    }

                    // An empty Optional means no newer version, and nothing is shown.
                    availableUpdate.ifPresent(update -> showUpdateDialog(ownerStage, update));
                }));
    }

    private void showUpdateDialog(Stage ownerStage, LauncherUpdateManifest update) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.initOwner(ownerStage);
        alert.setTitle("Mise à jour ValvaRo");
        alert.setHeaderText("Une nouvelle version du launcher est disponible");
        alert.setContentText(
                "Version installée : " + CURRENT_VERSION
                        + "\nNouvelle version : " + update.version()
                        + "\n\n"
                        + (update.mandatory()
                        ? "Cette mise à jour est obligatoire."
                        : "Veux-tu l’installer maintenant ?")
        );

        ButtonType updateButton = new ButtonType("METTRE À JOUR", ButtonBar.ButtonData.OK_DONE);
        ButtonType laterButton = new ButtonType("PLUS TARD", ButtonBar.ButtonData.CANCEL_CLOSE);

        // A mandatory update offers only the update button, so any other way of closing the dialog
        // leaves no update choice and falls through to exit below.
        if (update.mandatory()) {
            alert.getButtonTypes().setAll(updateButton);
        } else {
            alert.getButtonTypes().setAll(updateButton, laterButton);
        }

        Optional<ButtonType> response = alert.showAndWait();
        // Compared by identity with the button instance created above; a dismissed dialog gives an
        // empty response.
        if (response.isPresent() && response.get() == updateButton) {
            downloadAndInstallUpdate(ownerStage, update);
        } else if (update.mandatory()) {
            // A mandatory update that was refused or dismissed closes the whole application.
            Platform.exit();
        }
    }

    private void downloadAndInstallUpdate(Stage ownerStage, LauncherUpdateManifest update) {
        Alert progressAlert = new Alert(Alert.AlertType.INFORMATION);
        progressAlert.initOwner(ownerStage);
        progressAlert.setTitle("Mise à jour ValvaRo");
        progressAlert.setHeaderText("Téléchargement de la version " + update.version());
        progressAlert.setContentText("Le launcher vérifie et télécharge la nouvelle version...");
        // With no buttons and every close request consumed, the user cannot dismiss this alert
        // while the download runs.
        progressAlert.getButtonTypes().clear();
        progressAlert.setOnCloseRequest(event -> event.consume());
        progressAlert.show();

        updateService.downloadUpdate(update)
                .whenComplete((installerPath, error) -> Platform.runLater(() -> {
                    // close() fires the close request that the handler consumes, and a dialog
                    // without buttons refuses it while it has no result: both are lifted first.
                    progressAlert.setOnCloseRequest(null);
                    progressAlert.setResult(ButtonType.CLOSE);
                    progressAlert.close();

                    // On failure the progress alert is already closed, and the launcher keeps
                    // running its current version after the error alert.
                    if (error != null) {
                        unwrap(error).printStackTrace();
                        showUpdateError(
                                ownerStage,
                                "Impossible de télécharger ou de vérifier la mise à jour."
                        );
                        return;
                    }

                    launchInstaller(ownerStage, installerPath);
                }));
    }

    private void launchInstaller(Stage ownerStage, Path installerPath) {
        try {
            // Music stops before the installer starts; the catch block restarts it if starting
            // fails.
            LauncherMusicService.stop();

            // The downloaded file is run directly as a program with no arguments, using its
            // absolute path so the working directory does not matter.
            new ProcessBuilder(
                    installerPath.toAbsolutePath().toString()
            ).start();

            // Exits without waiting for the installer process.
            Platform.exit();
        } catch (IOException exception) {
            exception.printStackTrace();
            LauncherMusicService.start();

            showUpdateError(
                    ownerStage,
                    "La mise à jour a été téléchargée, mais son installateur n’a pas pu être lancé."
            );
        }
    }

    private void showUpdateError(Stage ownerStage, String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.initOwner(ownerStage);
        alert.setTitle("Mise à jour ValvaRo");
        alert.setHeaderText("Échec de la mise à jour");
        alert.setContentText(message);
        alert.showAndWait();
    }

    /**
     * Strips CompletionException wrappers while they have a cause; for example,
     * CompletionException(CompletionException(IOException)) gives the IOException, and a
     * CompletionException with no cause is returned as is. ExecutionException is not unwrapped
     * here.
     */
    private Throwable unwrap(Throwable throwable) {
        Throwable current = throwable;
        while (current instanceof CompletionException
                && current.getCause() != null) {
            current = current.getCause();
        }
        return current;
    }

    /**
     * JavaFX calls this on shutdown, including after the Platform.exit() calls above.
     */
    @Override
    public void stop() {
        LauncherMusicService.stop();
        updateService.close();
    }

    public static void main(String[] args) {
        // The no-argument launch() finds the application class from its caller and does not pass
        // on the command-line arguments.
        launch();
    }
}
