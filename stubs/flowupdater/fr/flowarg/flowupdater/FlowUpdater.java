/*
 * Stand-in for FlowUpdater (served by no registry reachable here) and for the Minecraft and NeoForge
 * downloads it makes: update lays down the stand-in game in the layout that openlauncherlib's
 * NoFramework reads (GameFolder.FLOW_UPDATER_1_19_SUP), then downloads the mods for real.
 */
package fr.flowarg.flowupdater;

import com.fasterxml.jackson.databind.ObjectMapper;

import fr.flowarg.flowupdater.standin.StandInGame;
import fr.flowarg.flowupdater.versions.VanillaVersion;
import fr.flowarg.flowupdater.versions.neoforge.NeoForgeVersion;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

public final class FlowUpdater {
    private static final String GAME_MAIN_CLASS = StandInGame.class.getName();

    private final VanillaVersion vanillaVersion;
    private final NeoForgeVersion neoForgeVersion;
    private final ObjectMapper objectMapper = new ObjectMapper();
    private final HttpClient httpClient = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    private FlowUpdater(VanillaVersion vanillaVersion, NeoForgeVersion neoForgeVersion) {
        this.vanillaVersion = vanillaVersion;
        this.neoForgeVersion = neoForgeVersion;
    }

    public void update(Path gameDirectory) throws Exception {
        writeClientJar(gameDirectory.resolve("client.jar"));

        String minecraftVersion = vanillaVersion.getName();
        objectMapper.writeValue(gameDirectory.resolve(minecraftVersion + ".json").toFile(), Map.of(
                "id", minecraftVersion,
                "mainClass", GAME_MAIN_CLASS,
                "assetIndex", Map.of("id", minecraftVersion),
                "libraries", List.of(),
                "arguments", Map.of(
                        "game", List.of("--username", "${auth_player_name}", "--uuid", "${auth_uuid}"),
                        "jvm", List.of())));

        String neoForge = neoForgeVersion.getNeoForgeVersion();
        objectMapper.writeValue(gameDirectory.resolve("neoforge-" + neoForge + ".json").toFile(), Map.of(
                "id", "neoforge-" + neoForge,
                "mainClass", GAME_MAIN_CLASS,
                "libraries", List.of(),
                "arguments", Map.of("game", List.of(), "jvm", List.of())));

        if (neoForgeVersion.getModsManifestUrl() != null) {
            updateMods(gameDirectory.resolve("mods"), URI.create(neoForgeVersion.getModsManifestUrl()));
        }
    }

    /**
     * The manifest is a JSON list of mods, each with its file name, download address and SHA-1. A
     * mod already there with the right SHA-1 is kept; any other is downloaded and checked.
     */
    private void updateMods(Path modsDirectory, URI manifestUri) throws IOException, InterruptedException {
        HttpResponse<String> manifest = httpClient.send(
                HttpRequest.newBuilder(manifestUri).GET().build(),
                HttpResponse.BodyHandlers.ofString());
        if (manifest.statusCode() != 200) {
            throw new IOException("Mods manifest unavailable: HTTP " + manifest.statusCode());
        }

        Files.createDirectories(modsDirectory);
        for (Mod mod : objectMapper.readValue(manifest.body(), Mod[].class)) {
            Path modFile = modsDirectory.resolve(mod.name());
            if (Files.isRegularFile(modFile) && sha1(modFile).equalsIgnoreCase(mod.sha1())) {
                continue;
            }

            HttpResponse<Path> download = httpClient.send(
                    HttpRequest.newBuilder(URI.create(mod.url())).GET().build(),
                    HttpResponse.BodyHandlers.ofFile(modFile));
            if (download.statusCode() != 200 || !sha1(modFile).equalsIgnoreCase(mod.sha1())) {
                Files.deleteIfExists(modFile);
                throw new IOException("Mod " + mod.name() + " could not be downloaded or verified (HTTP "
                        + download.statusCode() + ")");
            }
        }
    }

    /**
     * client.jar holds the stand-in game's class, read from this class path.
     */
    private void writeClientJar(Path clientJar) throws IOException {
        String classFile = GAME_MAIN_CLASS.replace('.', '/') + ".class";
        try (InputStream gameClass = StandInGame.class.getResourceAsStream("/" + classFile);
             OutputStream output = Files.newOutputStream(clientJar);
             JarOutputStream jar = new JarOutputStream(output)) {
            jar.putNextEntry(new JarEntry(classFile));
            gameClass.transferTo(jar);
            jar.closeEntry();
        }
    }

    private static String sha1(Path file) throws IOException {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(file)));
        } catch (NoSuchAlgorithmException exception) {
            throw new IOException(exception);
        }
    }

    private record Mod(String name, String url, String sha1) {
    }

    public static final class FlowUpdaterBuilder {
        private VanillaVersion vanillaVersion;
        private NeoForgeVersion neoForgeVersion;

        public FlowUpdaterBuilder withVanillaVersion(VanillaVersion vanillaVersion) {
            this.vanillaVersion = vanillaVersion;
            return this;
        }

        public FlowUpdaterBuilder withModLoaderVersion(NeoForgeVersion neoForgeVersion) {
            this.neoForgeVersion = neoForgeVersion;
            return this;
        }

        public FlowUpdater build() {
            return new FlowUpdater(vanillaVersion, neoForgeVersion);
        }
    }
}
