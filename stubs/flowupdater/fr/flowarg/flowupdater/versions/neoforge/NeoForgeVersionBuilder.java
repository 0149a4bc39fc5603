/*
 * Stand-in for FlowUpdater's NeoForgeVersionBuilder (FlowUpdater is served by no registry reachable
 * here): only the members that MinecraftInstallationService calls.
 */
package fr.flowarg.flowupdater.versions.neoforge;

public final class NeoForgeVersionBuilder {
    private String neoForgeVersion;
    private String modsManifestUrl;

    public NeoForgeVersionBuilder withNeoForgeVersion(String neoForgeVersion) {
        this.neoForgeVersion = neoForgeVersion;
        return this;
    }

    public NeoForgeVersionBuilder withMods(String modsManifestUrl) {
        this.modsManifestUrl = modsManifestUrl;
        return this;
    }

    public NeoForgeVersion build() {
        return new NeoForgeVersion(neoForgeVersion, modsManifestUrl);
    }
}
