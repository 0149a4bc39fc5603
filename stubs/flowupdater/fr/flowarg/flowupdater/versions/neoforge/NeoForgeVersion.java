/*
 * Stand-in for FlowUpdater's NeoForgeVersion (FlowUpdater is served by no registry reachable here):
 * the NeoForge version to lay down and the address of the mods manifest.
 */
package fr.flowarg.flowupdater.versions.neoforge;

public final class NeoForgeVersion {
    private final String neoForgeVersion;
    private final String modsManifestUrl;

    NeoForgeVersion(String neoForgeVersion, String modsManifestUrl) {
        this.neoForgeVersion = neoForgeVersion;
        this.modsManifestUrl = modsManifestUrl;
    }

    public String getNeoForgeVersion() {
        return neoForgeVersion;
    }

    public String getModsManifestUrl() {
        return modsManifestUrl;
    }
}
