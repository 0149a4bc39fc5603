package fr.valvaro.launcherclient.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.valvaro.launcherclient.model.LauncherUpdateManifest;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads the launcher update manifest and downloads the installer of a newer version. Every call
 * returns a future and never blocks; every failure surfaces as a failed future.
 */
public final class LauncherUpdateService {

    private static final URI UPDATE_URI = URI.create(Objects.requireNonNullElse(
            System.getenv("VALVARO_UPDATE_URL"),
            "https://launcher-site.example/launcher/update.json"));

    /**
     * Runs the HTTP client's work on daemon threads, so a pending download never keeps the JVM
     * alive. close shuts it down.
     */
    private final ExecutorService httpExecutor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "valvaro-launcher-update");
        thread.setDaemon(true);
        return thread;
    });

    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .executor(httpExecutor)
            .build();

    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Holds the manifest only when its version is newer than currentVersion. A non-200 status or
     * a bad body fails the future.
     */
    public CompletableFuture<Optional<LauncherUpdateManifest>> checkForUpdate(String currentVersion) {
        HttpRequest request = HttpRequest.newBuilder()
                .uri(UPDATE_URI)
                .timeout(Duration.ofSeconds(10))
                .header("Accept", "application/json")
                .header("Cache-Control", "no-cache")
                .GET()
                .build();

        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    if (response.statusCode() != 200) {
                        throw new IllegalStateException("Mise à jour inaccessible : HTTP "
                                + response.statusCode());
                    }

                    LauncherUpdateManifest manifest = readManifest(response.body());
                    return isNewer(manifest.version(), currentVersion)
                            ? Optional.of(manifest)
                            : Optional.empty();
                });
    }

    /**
     * Downloads the installer into a new temporary folder, under the file name that ends the
     * address, and checks its SHA-256. On any failure the file is deleted.
     */
    public CompletableFuture<Path> downloadUpdate(LauncherUpdateManifest update) {
        URI downloadUri;
        Path installerFile;
        try {
            downloadUri = URI.create(update.downloadUrl());
            String fileName = Path.of(downloadUri.getPath()).getFileName().toString();
            installerFile = Files.createTempDirectory("valvaro-update").resolve(fileName);
        } catch (IOException | RuntimeException exception) {
            return CompletableFuture.failedFuture(exception);
        }

        HttpRequest request = HttpRequest.newBuilder()
                .uri(downloadUri)
                .timeout(Duration.ofMinutes(10))
                .GET()
                .build();

        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofFile(installerFile))
                .thenApply(response -> {
                    if (response.statusCode() != 200) {
                        throw new IllegalStateException("Téléchargement impossible : HTTP "
                                + response.statusCode());
                    }

                    if (!sha256(installerFile).equalsIgnoreCase(update.sha256())) {
                        throw new IllegalStateException("L’empreinte SHA-256 de la mise à jour est incorrecte");
                    }

                    // The installer is started directly, so it must be executable.
                    installerFile.toFile().setExecutable(true);
                    return installerFile;
                })
                .whenComplete((path, error) -> {
                    if (error != null) {
                        deleteQuietly(installerFile);
                    }
                });
    }

    public void close() {
        httpExecutor.shutdownNow();
    }

    private LauncherUpdateManifest readManifest(String json) {
        try {
            LauncherUpdateManifest manifest = objectMapper.readValue(json, LauncherUpdateManifest.class);
            if (manifest == null || manifest.version() == null) {
                throw new IllegalStateException("Manifeste de mise à jour invalide");
            }
            return manifest;
        } catch (JsonProcessingException exception) {
            throw new IllegalStateException("JSON de mise à jour invalide", exception);
        }
    }

    /**
     * Compares part by part as numbers, a missing part counting as 0, so 1.0.10 is newer than
     * 1.0.9 and 1.1 equals 1.1.0. A part that is not a number fails the check.
     */
    private boolean isNewer(String candidateVersion, String currentVersion) {
        String[] candidateParts = candidateVersion.strip().split("\\.");
        String[] currentParts = currentVersion.strip().split("\\.");

        for (int index = 0; index < Math.max(candidateParts.length, currentParts.length); index++) {
            int candidate = index < candidateParts.length ? Integer.parseInt(candidateParts[index]) : 0;
            int current = index < currentParts.length ? Integer.parseInt(currentParts[index]) : 0;
            if (candidate != current) {
                return candidate > current;
            }
        }

        return false;
    }

    private String sha256(Path file) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)));
        } catch (IOException | NoSuchAlgorithmException exception) {
            throw new IllegalStateException("Impossible de vérifier la mise à jour", exception);
        }
    }

    private void deleteQuietly(Path path) {
        try {
            Files.deleteIfExists(path);
        } catch (IOException ignored) {
        }
    }
}
