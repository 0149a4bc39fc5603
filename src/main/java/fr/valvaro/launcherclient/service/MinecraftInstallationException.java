/*
 * Unchecked failure that MinecraftInstallationService wraps around any error during installation.
 */
package fr.valvaro.launcherclient.service;

public final class MinecraftInstallationException extends RuntimeException {
    public MinecraftInstallationException(String message, Throwable cause) {
        super(message, cause);
    }
}
