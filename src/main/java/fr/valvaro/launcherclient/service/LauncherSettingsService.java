/*
 * Persists LauncherSettings as pretty-printed JSON in a per-user file whose path is fixed once
 * when the service is created. load falls back to the defaults when the file is absent, holds JSON
 * null or cannot be read, and otherwise returns clamped values; save clamps before writing, so
 * values it writes always lie inside the LauncherSettings ranges.
 */
package fr.valvaro.launcherclient.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.valvaro.launcherclient.model.LauncherSettings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class LauncherSettingsService {

    private static final String SETTINGS_FILE_NAME = "launcher-settings.json";

    private final ObjectMapper objectMapper = new ObjectMapper();
    private final Path settingsFile = findSettingsFile();

    public LauncherSettings load() {
        if (!Files.isRegularFile(settingsFile)) {
            return LauncherSettings.defaults();
        }

        try {
            LauncherSettings settings = objectMapper.readValue(
                    settingsFile.toFile(),
                    LauncherSettings.class);

            if (settings == null) {
                return LauncherSettings.defaults();
            }

            return settings.normalized();
        } catch (IOException | RuntimeException exception) {
            System.err.println("Impossible de lire les paramètres du launcher : "
                    + exception.getMessage());
            return LauncherSettings.defaults();
        }
    }

    public void save(LauncherSettings settings) throws IOException {
        LauncherSettings normalizedSettings = settings.normalized();

        // Creates APPDATA/ValvaRo or ~/.valvaro on first save; an IOException here or while
        // writing reaches the caller.
        Files.createDirectories(settingsFile.getParent());

        objectMapper.writerWithDefaultPrettyPrinter()
                .writeValue(settingsFile.toFile(), normalizedSettings);
    }

    public Path getSettingsFile() {
        return settingsFile;
    }

    /**
     * Uses %APPDATA%\KamasCraft, otherwise ~/.valvaro. This differs from the game directory
     * fallback, which is ~/AppData/Roaming/ValvaRo.
     */
    private Path findSettingsFile() {
        String appData = System.getenv("APPDATA");

        Path launcherDirectory;
        if (appData != null && !appData.isBlank()) {
            launcherDirectory = Paths.get(appData, "ValvaRo");
        } else {
            launcherDirectory = Paths.get(System.getProperty("user.home"), ".valvaro");
        }

        return launcherDirectory.resolve(SETTINGS_FILE_NAME);
    }
}
