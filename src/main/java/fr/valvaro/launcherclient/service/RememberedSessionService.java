/*
 * Keeps one login response between launcher runs. save turns it into JSON, encrypts it with
 * Windows DPAPI, writes it to a temporary sibling file and then moves that file over the session
 * file. load reverses these steps and rejects incomplete or expired data. Both use the one session
 * path fixed at construction, and a failure in either deletes that file, so callers see a usable
 * session or none. The plaintext and encrypted buffers are zeroed when each call ends.
 */
package fr.valvaro.launcherclient.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.jna.platform.win32.Crypt32Util;

import fr.valvaro.launcherclient.model.LoginResponse;

import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.Arrays;
import java.util.Optional;

/**
 * Gère la session launcher "garder connecté".
 *
 * La session est cloisonnée dans le dossier launcher et chiffrée
 * avec DPAPI avant écriture sur le disque.
 */
public final class RememberedSessionService {

    private static final String SESSION_FILE_NAME = "remembered-session.bin";

    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Resolved once per instance, so a later change to APPDATA does not move the file.
     */
    private final Path sessionFile = resolveSessionFile();

    /**
     * Returns false without touching the disk when any required field is missing or blank, so an
     * incomplete response never replaces a stored one.
     */
    public boolean save(LoginResponse response) {
        if (!isComplete(response)) {
            return false;
        }

        // Writing to a sibling first means a failed write never truncates the existing session
        // file.
        Path temporaryFile = sessionFile.resolveSibling(SESSION_FILE_NAME + ".tmp");
        byte[] json = null;
        byte[] encrypted = null;

        try {
            Files.createDirectories(sessionFile.getParent());

            json = objectMapper.writeValueAsBytes(response);
            // 1 = CRYPTPROTECT_UI_FORBIDDEN
            encrypted = Crypt32Util.cryptProtectData(json, 1);

            Files.write(
                    temporaryFile,
                    encrypted,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE
            );

            moveTemporaryFile(temporaryFile);
            return true;
        } catch (Exception ignored) {
            deleteQuietly(temporaryFile);
            // A failed save also deletes any session stored earlier instead of leaving the old one
            // in place.
            clear();
            return false;
        } finally {
            // Runs on success and on failure; json holds the plaintext access token.
            clearBytes(json);
            clearBytes(encrypted);
        }
    }

    /**
     * Returns empty when no file exists. A file that cannot be decrypted, parsed or validated is
     * deleted before empty is returned.
     */
    public Optional<LoginResponse> load() {
        if (!Files.isRegularFile(sessionFile)) {
            return Optional.empty();
        }

        byte[] encrypted = null;
        byte[] decrypted = null;

        try {
            encrypted = Files.readAllBytes(sessionFile);
            // 1 = CRYPTPROTECT_UI_FORBIDDEN
            decrypted = Crypt32Util.cryptUnprotectData(encrypted, 1);

            LoginResponse response = objectMapper.readValue(decrypted, LoginResponse.class);
            if (!isComplete(response) || isExpired(response)) {
                clear();
                return Optional.empty();
            }

            return Optional.of(response);
        } catch (Exception ignored) {
            clear();
            return Optional.empty();
        } finally {
            clearBytes(encrypted);
            clearBytes(decrypted);
        }
    }

    public void clear() {
        deleteQuietly(sessionFile);
    }

    public Path getSessionFile() {
        return sessionFile;
    }

    /**
     * Tries a one-step atomic replace first and falls back to an ordinary replacing move only when
     * the file system rejects the atomic option.
     */
    private void moveTemporaryFile(Path temporaryFile) throws Exception {
        try {
            Files.move(
                    temporaryFile,
                    sessionFile,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING
            );
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temporaryFile, sessionFile, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Requires all five fields to be non-null and not blank.
     */
    private boolean isComplete(LoginResponse response) {
        return response != null
                && isPresent(response.accountId())
                && isPresent(response.username())
                && isPresent(response.minecraftUuid())
                && isPresent(response.accessToken())
                && isPresent(response.expiresAt());
    }

    private boolean isExpired(LoginResponse response) {
        try {
            // expiresAt must parse as an ISO-8601 instant such as 2030-01-01T00:00:00Z. A value
            // equal to now counts as expired because isAfter is strict.
            return !Instant.parse(response.expiresAt()).isAfter(Instant.now());
        } catch (Exception ignored) {
            // An unparseable date counts as expired, so load deletes the file.
            return true;
        }
    }

    private boolean isPresent(String value) {
        return value != null && !value.isBlank();
    }

    private Path resolveSessionFile() {
        String appData = System.getenv("APPDATA");
        Path roaming;

        if (appData != null && !appData.isBlank()) {
            roaming = Paths.get(appData);
        } else {
            roaming = Paths.get(System.getProperty("user.home"), "AppData", "Roaming");
        }

        return roaming
                .resolve("ValvaRo")
                .resolve("launcher")
                .resolve(SESSION_FILE_NAME);
    }

    /**
     * Swallows errors so that cleanup inside catch blocks cannot replace the return value already
     * chosen.
     */
    private void deleteQuietly(Path path) {
        try {
            Files.deleteIfExists(path);
        } catch (Exception ignored) {
        }
    }

    /**
     * The null check covers buffers that were never assigned because an earlier step threw.
     */
    private void clearBytes(byte[] bytes) {
        if (bytes != null) {
            Arrays.fill(bytes, (byte) 0);
        }
    }
}
