/*
 * Game window size, fullscreen flag and RAM in MiB, with defaults and a clamped copy.
 */
package fr.valvaro.launcherclient.model;

public record LauncherSettings(int windowWidth, int windowHeight, boolean fullscreen, int ramMb) {

    public static LauncherSettings defaults() {
        return new LauncherSettings(1280, 720, false, 4096);
    }

    public LauncherSettings normalized() {
        // Borne la taille de la fenêtre et la mémoire allouée.
        int safeWidth = Math.max(800, Math.min(windowWidth, 7680));
        int safeHeight = Math.max(600, Math.min(windowHeight, 4320));
        int safeRam = Math.max(2048, Math.min(ramMb, 16384));

        return new LauncherSettings(safeWidth, safeHeight, fullscreen, safeRam);
    }
}
