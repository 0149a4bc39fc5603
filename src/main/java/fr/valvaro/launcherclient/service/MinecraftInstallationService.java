/*
 * Installs or updates a NeoForge Minecraft client and its mods in a per-user game directory using
 * FlowUpdater. installOrUpdate queues performInstallation on a private single-thread executor, so
 * requests run one after another off the caller's thread. The returned future completes with the
 * game directory or fails with a MinecraftInstallationException as the cause.
 */
package fr.valvaro.launcherclient.service;

import fr.flowarg.flowupdater.FlowUpdater;
import fr.flowarg.flowupdater.versions.VanillaVersion;
import fr.flowarg.flowupdater.versions.neoforge.NeoForgeVersion;
import fr.flowarg.flowupdater.versions.neoforge.NeoForgeVersionBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MinecraftInstallationService {

    private static final String MINECRAFT_VERSION = "26.1.2";
    /**
     * Must stay equal to the NeoForge version in MinecraftLaunchService, which launches it and
     * checks for its neoforge-<version>.json profile.
     */
    private static final String NEOFORGE_VERSION = "26.1.2.95";
    /**
     * Read from VALVARO_MODS_URL once at class load and passed to the NeoForge version as its mod
     * list source.
     */
    private static final String MODS_MANIFEST_URL = Objects.requireNonNullElse(
            System.getenv("VALVARO_MODS_URL"), "https://api.launcher-site.example/launcher/mods.json");

    private final ExecutorService installationExecutor;
    private final Path gameDirectory;

    public MinecraftInstallationService() {
        this.installationExecutor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "valvaro-game-installer");
            // Daemon, so an unfinished install does not keep the JVM alive after the launcher
            // exits.
            thread.setDaemon(true);
            return thread;
        });

        this.gameDirectory = resolveGameDirectory();
    }

    public CompletableFuture<Path> installOrUpdate() {
        return CompletableFuture.supplyAsync(this::performInstallation, installationExecutor);
    }

    public Path getGameDirectory() {
        return gameDirectory;
    }

    private Path performInstallation() {
        try {
            // Created first so the update has a target on a fresh machine; an existing directory
            // is left as it is.
            Files.createDirectories(gameDirectory);

            VanillaVersion vanillaVersion = new VanillaVersion.VanillaVersionBuilder()
                    .withName(MINECRAFT_VERSION)
                    .build();

            NeoForgeVersion neoForgeVersion = new NeoForgeVersionBuilder()
                    .withNeoForgeVersion(NEOFORGE_VERSION)
                    .withMods(MODS_MANIFEST_URL)
                    .build();

            FlowUpdater updater = new FlowUpdater.FlowUpdaterBuilder()
                    .withVanillaVersion(vanillaVersion)
                    .withModLoaderVersion(neoForgeVersion)
                    .build();

            updater.update(gameDirectory);
            return gameDirectory;
        } catch (Exception exception) {
            // supplyAsync does not wrap a CompletionException again, so callers find
            // MinecraftInstallationException as the direct cause.
            throw new CompletionException(new MinecraftInstallationException(
                    "Impossible d’installer ou de mettre à jour Minecraft.",
                    exception));
        }
    }

    /**
     * Falls back to ~/AppData/Roaming when APPDATA is unset or blank, then appends
     * ValvaRo/game.
     */
    private Path resolveGameDirectory() {
        String appData = System.getenv("APPDATA");

        Path applicationDataDirectory;
        if (appData != null && !appData.isBlank()) {
            applicationDataDirectory = Paths.get(appData);
        } else {
            applicationDataDirectory = Paths.get(System.getProperty("user.home"), "AppData", "Roaming");
        }

        return applicationDataDirectory.resolve("ValvaRo").resolve("game");
    }
}
