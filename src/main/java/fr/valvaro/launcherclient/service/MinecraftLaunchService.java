/*
 * Starts the installed NeoForge client as a separate process, signed in as the session's user and
 * pointed at the game server. launch hands startMinecraft to a private single-thread daemon
 * executor; startMinecraft first checks the ticket and the required files, then clamps the
 * settings, locates the launcher's own java binary and builds JVM and game arguments for
 * openlauncherlib's NoFramework. The game ticket reaches the child through an environment variable
 * rather than the command line. The future completes with the started Process or fails with a
 * MinecraftLaunchException as the cause.
 */
package fr.valvaro.launcherclient.service;

import fr.flowarg.openlauncherlib.NoFramework;
import fr.valvaro.launcherclient.model.LauncherSettings;
import fr.valvaro.launcherclient.model.LoginResponse;
import fr.theshark34.openlauncherlib.JavaUtil;
import fr.theshark34.openlauncherlib.minecraft.AuthInfos;
import fr.theshark34.openlauncherlib.minecraft.GameFolder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MinecraftLaunchService {

    private static final String MINECRAFT_VERSION = "26.1.2";
    /**
     * Must match the installer's NeoForge version; it names both the profile file checked before
     * launch and the version started.
     */
    private static final String NEOFORGE_VERSION = "26.1.2.95";
    private static final String SERVER_ADDRESS = "play.game-server.example:2067";
    private static final String MOD_FILE_NAME = "valvaro_auth.jar";
    private static final String TICKET_ENVIRONMENT_VARIABLE = "VALVARO_GAME_TICKET";
    /**
     * Both variables are set only in the game process environment, not in the launcher's own.
     */
    private static final String LOCK_ENVIRONMENT_VARIABLE = "VALVARO_LOCKED";

    private final ExecutorService launchExecutor;

    public MinecraftLaunchService() {
        this.launchExecutor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "valvaro-game-launcher");
            thread.setDaemon(true);
            return thread;
        });
    }

    public CompletableFuture<Process> launch(
            Path gameDirectory,
            LoginResponse session,
            String gameTicket,
            LauncherSettings settings) {
        return CompletableFuture.supplyAsync(
                () -> startMinecraft(gameDirectory, session, gameTicket, settings),
                launchExecutor);
    }

    private Process startMinecraft(
            Path gameDirectory,
            LoginResponse session,
            String gameTicket,
            LauncherSettings settings) {
        // Runs outside the try, so its MinecraftLaunchException is not rewrapped here; supplyAsync
        // still fails the future with it as the cause.
        validateInstallation(gameDirectory, gameTicket);

        // A null settings object falls back to defaults; otherwise values are clamped, e.g. ramMb
        // 1024 becomes 2048.
        LauncherSettings safeSettings = settings == null
                ? LauncherSettings.defaults()
                : settings.normalized();

        try {
            // Uses the launcher's own runtime: bin\java.exe on Windows, bin/java elsewhere.
            Path javaExecutable = Paths.get(
                    System.getProperty("java.home"),
                    "bin",
                    System.getProperty("os.name").startsWith("Windows") ? "java.exe" : "java");

            // Fails before any argument building if the current runtime has no java binary in its
            // bin directory.
            if (!Files.isRegularFile(javaExecutable)) {
                throw new MinecraftLaunchException("Java 25 est introuvable : " + javaExecutable);
            }

            JavaUtil.setJavaCommand(javaExecutable.toAbsolutePath().toString());

            // Dashes are removed, so a 36-character UUID becomes 32 hex characters.
            String minecraftUuid = session.minecraftUuid().replace("-", "");
            AuthInfos authInfos = new AuthInfos(
                    session.username(),
                    "0",
                    minecraftUuid);

            // Xms is fixed at 1G and Xmx comes from ramMb, e.g. 4096 gives -Xmx4096M; clamping
            // keeps Xmx at 2048M or more, above the initial heap.
            List<String> jvmArguments = List.of(
                    "-Xms1G",
                    "-Xmx" + safeSettings.ramMb() + "M",
                    "-Dfile.encoding=UTF-8");

            // With the defaults this yields --width 1280 --height 720, then the quick-play server
            // pair.
            List<String> gameArguments = new ArrayList<>();
            gameArguments.add("--width");
            gameArguments.add(Integer.toString(safeSettings.windowWidth()));
            gameArguments.add("--height");
            gameArguments.add(Integer.toString(safeSettings.windowHeight()));

            if (safeSettings.fullscreen()) {
                gameArguments.add("--fullscreen");
            }

            // Connexion automatique au serveur au démarrage.
            gameArguments.add("--quickPlayMultiplayer");
            gameArguments.add(SERVER_ADDRESS);

            NoFramework minecraftLauncher = new NoFramework(
                    gameDirectory,
                    authInfos,
                    GameFolder.FLOW_UPDATER_1_19_SUP,
                    jvmArguments,
                    gameArguments);

            minecraftLauncher.setServerName("ValvaRo");
            // The hook edits the ProcessBuilder just before the game process starts.
            minecraftLauncher.setLastCallback(externalLauncher -> {
                externalLauncher.setLaunchingEvent(processBuilder -> {
                    // Putting the ticket in the environment keeps it out of the game's
                    // command-line arguments.
                    processBuilder.environment().put(TICKET_ENVIRONMENT_VARIABLE, gameTicket);
                    processBuilder.environment().put(LOCK_ENVIRONMENT_VARIABLE, "true");
                });
            });

            return minecraftLauncher.launch(
                    MINECRAFT_VERSION,
                    NEOFORGE_VERSION,
                    NoFramework.ModLoader.NEO_FORGE);
        } catch (MinecraftLaunchException exception) {
            // Specific launch errors pass through with their own message instead of the generic
            // one below.
            throw new CompletionException(exception);
        } catch (Exception exception) {
            throw new CompletionException(new MinecraftLaunchException(
                    "Le lancement de Minecraft a échoué.",
                    exception));
        }
    }

    /**
     * Requires a non-blank ticket and three files under gameDirectory: client.jar, the NeoForge
     * profile and mods/valvaro_auth.jar.
     */
    private void validateInstallation(Path gameDirectory, String gameTicket) {
        // A blank ticket is rejected before any file check or Java lookup.
        if (gameTicket == null || gameTicket.isBlank()) {
            throw new MinecraftLaunchException("Le ticket de jeu est absent.");
        }

        // Checks stop at the first missing file, so only that one is named in the message.
        Path clientJar = gameDirectory.resolve("client.jar");
        if (!Files.isRegularFile(clientJar)) {
            throw new MinecraftLaunchException("Le fichier client.jar est absent.");
        }

        Path neoForgeProfile = gameDirectory.resolve(
                "neoforge-" + NEOFORGE_VERSION + ".json");
        if (!Files.isRegularFile(neoForgeProfile)) {
            throw new MinecraftLaunchException(
                    "Le profil NeoForge est absent : " + neoForgeProfile);
        }

        Path modFile = gameDirectory.resolve("mods").resolve(MOD_FILE_NAME);
        if (!Files.isRegularFile(modFile)) {
            throw new MinecraftLaunchException(
                    "Le mod ValvaRo est absent : " + modFile);
        }
    }
}
