/*
 * Controls the settings dialog: initialize fills the resolution presets, sets the RAM spinner
 * range and links the fullscreen box to disabling the resolution choice, after which the caller
 * must run configure with the stage, the service and the current settings. onSave parses the
 * editor texts, builds and normalizes a LauncherSettings, writes it through the service, marks
 * saved and closes; the caller reads isSaved afterwards. Validation and write errors are shown in
 * the dialog, which stays open.
 */
package fr.valvaro.launcherclient;

import fr.valvaro.launcherclient.model.LauncherSettings;
import fr.valvaro.launcherclient.service.LauncherSettingsService;

import java.io.IOException;
import java.util.Locale;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

public class SettingsController {

    /**
     * Shared by the spinner factory and readRam, so a typed value outside the spinner range is
     * also rejected.
     */
    private static final int MIN_RAM_MB = 2048;
    private static final int MAX_RAM_MB = 16384;

    private LauncherSettingsService settingsService;
    private Stage dialogStage;
    /**
     * Stays false until a save succeeds; cancelling sets it back to false.
     */
    private boolean saved;

    private double windowDragOffsetX;
    private double windowDragOffsetY;

    @FXML
    private ComboBox<String> resolutionComboBox;

    @FXML
    private CheckBox fullscreenCheckBox;

    @FXML
    private Spinner<Integer> ramSpinner;

    @FXML
    private Label settingsMessageLabel;

    @FXML
    private void initialize() {
        resolutionComboBox.getItems().addAll(
                "1024x768",
                "1280x720",
                "1366x768",
                "1600x900",
                "1920x1080",
                "2560x1440",
                "3840x2160"
        );

        // Editable so custom sizes can be typed; readResolution parses the editor text rather than
        // only the presets.
        resolutionComboBox.setEditable(true);

        // Minimum, maximum, start at 4096 and step 512; configure overwrites the starting value.
        ramSpinner.setValueFactory(
                new SpinnerValueFactory.IntegerSpinnerValueFactory(
                        MIN_RAM_MB,
                        MAX_RAM_MB,
                        4096,
                        512
                )
        );

        ramSpinner.setEditable(true);

        // Fullscreen only disables the combo box; its value is still read and saved.
        fullscreenCheckBox.selectedProperty().addListener(
                (observable, oldValue, fullscreen) -> resolutionComboBox.setDisable(fullscreen)
        );
    }

    public void configure(
            Stage dialogStage,
            LauncherSettingsService settingsService,
            LauncherSettings settings
    ) {
        this.dialogStage = dialogStage;
        this.settingsService = settingsService;

        // The controls show the normalized copy, not the raw settings passed in.
        LauncherSettings normalized = settings.normalized();

        resolutionComboBox.setValue(
                normalized.windowWidth() + "x" + normalized.windowHeight()
        );

        fullscreenCheckBox.setSelected(normalized.fullscreen());
        ramSpinner.getValueFactory().setValue(normalized.ramMb());
    }

    public boolean isSaved() {
        return saved;
    }

    @FXML
    private void onSave() {
        try {
            // Either reader throws IllegalArgumentException with a user-facing message, caught
            // below.
            int[] resolution = readResolution();
            int ramMb = readRam();

            LauncherSettings settings = new LauncherSettings(
                    resolution[0],
                    resolution[1],
                    fullscreenCheckBox.isSelected(),
                    ramMb
            ).normalized();

            settingsService.save(settings);

            saved = true;
            dialogStage.close();

        } catch (IllegalArgumentException exception) {
            // Validation messages, including any thrown by the LauncherSettings constructor or
            // normalized, are shown as-is.
            showError(exception.getMessage());

        } catch (IOException exception) {
            // A write failure leaves saved false and the dialog open.
            showError("Impossible d’enregistrer les paramètres.");
        }
    }

    @FXML
    private void onCancel() {
        saved = false;
        dialogStage.close();
    }

    private int[] readResolution() {
        // Editor text is read first because typed text may not yet be committed to the value; the
        // value is the fallback when the editor is empty.
        String resolution = resolutionComboBox.getEditor().getText();

        if (resolution == null || resolution.isBlank()) {
            resolution = resolutionComboBox.getValue();
        }

        if (resolution == null || resolution.isBlank()) {
            throw new IllegalArgumentException("Choisis une résolution.");
        }

        // Example: " 1920 × 1080 " becomes "1920x1080", giving parts "1920" and "1080";
        // lowercasing also accepts "X".
        String cleanedResolution = resolution
                .trim()
                .toLowerCase(Locale.ROOT)
                .replace(" ", "")
                .replace('×', 'x');

        String[] parts = cleanedResolution.split("x");

        // "1920" or "1920x1080x2" fail here; "x1080" passes with an empty first part and then
        // fails parsing.
        if (parts.length != 2) {
            throw new IllegalArgumentException("Utilise le format 1280x720.");
        }

        int width;
        int height;

        try {
            width = Integer.parseInt(parts[0]);
            height = Integer.parseInt(parts[1]);
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("La résolution est incorrecte.");
        }

        // Bounds are checked independently; every preset falls inside them.
        if (width < 800 || width > 7680) {
            throw new IllegalArgumentException("La largeur doit être comprise entre 800 et 7680.");
        }

        if (height < 600 || height > 4320) {
            throw new IllegalArgumentException("La hauteur doit être comprise entre 600 et 4320.");
        }

        return new int[]{width, height};
    }

    private int readRam() {
        // The editor text is validated even if not yet committed; only bounds are checked, so a
        // value such as 3000 passes though it is not a multiple of 512.
        String ramText = ramSpinner.getEditor().getText().trim();

        int ramMb;

        try {
            ramMb = Integer.parseInt(ramText);
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("La quantité de RAM est incorrecte.");
        }

        if (ramMb < MIN_RAM_MB || ramMb > MAX_RAM_MB) {
            throw new IllegalArgumentException(
                    "La RAM doit être comprise entre " + MIN_RAM_MB + " et " + MAX_RAM_MB + " Mo."
            );
        }

        return ramMb;
    }

    private void showError(String message) {
        // The label is never hidden again, because a successful save closes the dialog.
        settingsMessageLabel.setText(message);
        settingsMessageLabel.setVisible(true);
        settingsMessageLabel.setManaged(true);
    }

    @FXML
    private void onWindowPressed(MouseEvent event) {
        windowDragOffsetX = event.getSceneX();
        windowDragOffsetY = event.getSceneY();
    }

    @FXML
    private void onWindowDragged(MouseEvent event) {
        // Same drag arithmetic as the login window, applied to the dialog stage set by configure.
        dialogStage.setX(event.getScreenX() - windowDragOffsetX);
        dialogStage.setY(event.getScreenY() - windowDragOffsetY);
    }
}
