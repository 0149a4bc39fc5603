/*
 * Utility-style entry point, not instantiable, starting the same JavaFX application with
 * command-line arguments.
 */
package fr.valvaro.launcherclient;

import javafx.application.Application;

/**
 * Launch the launcher
 */
public final class LauncherMain {
    private LauncherMain() {
    }

    public static void main(String[] args) {
        Application.launch(HelloApplication.class, args);
    }
}
