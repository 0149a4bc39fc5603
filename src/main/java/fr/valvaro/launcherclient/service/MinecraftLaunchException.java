package fr.valvaro.launcherclient.service;

/**
 * Thrown when the game cannot be started. The message is shown to the user as is.
 */
public final class MinecraftLaunchException extends RuntimeException {
    public MinecraftLaunchException(String message) {
        super(message);
    }

    public MinecraftLaunchException(String message, Throwable cause) {
        super(message, cause);
    }
}
