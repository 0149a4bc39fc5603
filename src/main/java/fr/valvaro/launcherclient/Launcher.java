/*
 * Entry point that starts the JavaFX application with the command-line arguments.
 */
package fr.valvaro.launcherclient;

import javafx.application.Application;

public class Launcher {
    public static void main(String[] args) {
        Application.launch(HelloApplication.class, args);
    }
}
