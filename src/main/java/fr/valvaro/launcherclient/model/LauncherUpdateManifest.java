/*
 * Update description: version, download URL, SHA-256 text and a mandatory flag.
 */
package fr.valvaro.launcherclient.model;

public record LauncherUpdateManifest(
        String version,
        String downloadUrl,
        String sha256,
        boolean mandatory) {
}
