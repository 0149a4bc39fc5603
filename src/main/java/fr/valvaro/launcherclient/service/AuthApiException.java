package fr.valvaro.launcherclient.service;

/**
 * Thrown for an API answer that is not the expected one. The message is shown to the user as is.
 */
public final class AuthApiException extends RuntimeException {
    private final int statusCode;

    public AuthApiException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
