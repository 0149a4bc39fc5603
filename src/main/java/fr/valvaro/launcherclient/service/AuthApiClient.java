/*
 * Wraps the authentication API in four asynchronous calls: login, current-user check, logout and
 * game-ticket creation. Each builds a java.net.http request against a URI fixed from the base URL
 * at construction, sends it with sendAsync, and maps the status code either to a record parsed by
 * Jackson or to an AuthApiException with a user-facing message. The three bearer-token calls check
 * for a null or blank token before any network use; getCurrentUser and createGameTicket fail on
 * it, while logout treats it as already done. Transport errors and timeouts fail the returned
 * future without reaching the parsers.
 */
package fr.valvaro.launcherclient.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.valvaro.launcherclient.model.GameTicketResponse;
import fr.valvaro.launcherclient.model.LoginRequest;
import fr.valvaro.launcherclient.model.LoginResponse;
import fr.valvaro.launcherclient.model.MeResponse;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

public final class AuthApiClient {

    /**
     * Shared by all four calls; its 10-second connect timeout is separate from the 15-second
     * timeout set on each request.
     */
    private final HttpClient httpClient;
    private final ObjectMapper objectMapper;
    private final URI loginUri;
    private final URI meUri;
    private final URI gameTicketUri;
    private final URI logoutUri;

    public AuthApiClient(String apiBaseUrl) {
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .build();
        this.objectMapper = new ObjectMapper();
        // Paths are appended as plain text, so apiBaseUrl should carry no trailing slash;
        // URI.create throws IllegalArgumentException here if the result is not a valid URI.
        this.loginUri = URI.create(apiBaseUrl + "/api/auth/login");
        this.meUri = URI.create(apiBaseUrl + "/api/auth/me");
        this.gameTicketUri = URI.create(apiBaseUrl + "/api/game/tickets");
        this.logoutUri = URI.create(apiBaseUrl + "/api/auth/logout");
    }

    public CompletableFuture<LoginResponse> login(
            String identifier,
            String password,
            boolean rememberMe) {
        // rememberMe travels in the JSON body alongside the credentials; this client keeps no
        // session of its own.
        LoginRequest loginRequest = new LoginRequest(identifier, password, rememberMe);

        String jsonBody;
        try {
            jsonBody = objectMapper.writeValueAsString(loginRequest);
        } catch (JsonProcessingException exception) {
            // Returning an already failed future instead of throwing means callers handle every
            // error through the future.
            return CompletableFuture.failedFuture(new IllegalStateException(
                    "Impossible de préparer la requête.",
                    exception));
        }

        HttpRequest request = HttpRequest.newBuilder()
                .uri(loginUri)
                .timeout(Duration.ofSeconds(15))
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(jsonBody))
                .build();

        // Only status and body reach parseLoginResponse; an AuthApiException it throws makes the
        // future fail with a CompletionException whose cause is that exception.
        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> parseLoginResponse(response.statusCode(), response.body()));
    }

    public CompletableFuture<MeResponse> getCurrentUser(String accessToken) {
        // Failing early with status 401 lets callers treat a missing stored token like an expired
        // one, with no request sent.
        if (accessToken == null || accessToken.isBlank()) {
            return CompletableFuture.failedFuture(new AuthApiException(
                    401,
                    "La session mémorisée est absente."));
        }

        HttpRequest request = HttpRequest.newBuilder()
                .uri(meUri)
                .timeout(Duration.ofSeconds(15))
                .header("Authorization", "Bearer " + accessToken)
                .header("Accept", "application/json")
                .GET()
                .build();

        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> parseMeResponse(response.statusCode(), response.body()));
    }

    public CompletableFuture<Void> logout(String accessToken) {
        if (accessToken == null || accessToken.isBlank()) {
            // Nothing to revoke without a token, so the future completes normally with null.
            return CompletableFuture.completedFuture(null);
        }

        HttpRequest request = HttpRequest.newBuilder()
                .uri(logoutUri)
                .timeout(Duration.ofSeconds(15))
                .header("Authorization", "Bearer " + accessToken)
                .header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.noBody())
                .build();

        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    int statusCode = response.statusCode();
                    if (statusCode == 204 || statusCode == 200 || statusCode == 401 || statusCode == 403) {
                        // 401/403 : le token n'est déjà plus valide, la déconnexion est considérée comme faite.
                        return null;
                    }

                    // Any other status, e.g. 500, fails the future; the response body is never
                    // read.
                    throw new AuthApiException(
                            statusCode,
                            "Impossible de terminer la déconnexion auprès de l’API.");
                });
    }

    public CompletableFuture<GameTicketResponse> createGameTicket(String accessToken) {
        // Same early 401 as getCurrentUser, with its own message.
        if (accessToken == null || accessToken.isBlank()) {
            return CompletableFuture.failedFuture(new AuthApiException(
                    401,
                    "La session du launcher est absente."));
        }

        HttpRequest request = HttpRequest.newBuilder()
                .uri(gameTicketUri)
                .timeout(Duration.ofSeconds(15))
                .header("Authorization", "Bearer " + accessToken)
                .header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.noBody())
                .build();

        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> parseGameTicketResponse(
                        response.statusCode(),
                        response.body()));
    }

    /**
     * Maps the login status: 200 parses the body, 401, 403 and 429 get specific messages, and
     * anything else, e.g. 500, reports its code in a generic message.
     */
    private LoginResponse parseLoginResponse(int statusCode, String responseBody) {
        if (statusCode == 200) {
            return readJson(responseBody, LoginResponse.class);
        }

        if (statusCode == 401) {
            throw new AuthApiException(statusCode, "Identifiant ou mot de passe incorrect.");
        }

        if (statusCode == 403) {
            throw new AuthApiException(statusCode, "Ce compte n’est pas autorisé.");
        }

        if (statusCode == 429) {
            throw new AuthApiException(
                    statusCode,
                    "Trop de tentatives de connexion. Réessaie dans environ 15 minutes.");
        }

        throw new AuthApiException(
                statusCode,
                "Erreur du serveur d’authentification (code " + statusCode + ").");
    }

    private GameTicketResponse parseGameTicketResponse(int statusCode, String responseBody) {
        // Success here is 201 only; a 200 falls through to the generic error with code 200.
        if (statusCode == 201) {
            return readJson(responseBody, GameTicketResponse.class);
        }

        if (statusCode == 401) {
            throw new AuthApiException(statusCode, "Ta session a expiré. Reconnecte-toi.");
        }

        if (statusCode == 403) {
            throw new AuthApiException(statusCode, "La création du ticket est interdite.");
        }

        throw new AuthApiException(
                statusCode,
                "Impossible de créer le ticket de jeu (code " + statusCode + ").");
    }

    private MeResponse parseMeResponse(int statusCode, String responseBody) {
        if (statusCode == 200) {
            return readJson(responseBody, MeResponse.class);
        }

        // Both 401 and 403 are reported as an expired stored session, with the status kept in the
        // exception.
        if (statusCode == 401 || statusCode == 403) {
            throw new AuthApiException(statusCode, "La session mémorisée a expiré.");
        }

        throw new AuthApiException(
                statusCode,
                "Impossible de vérifier la session mémorisée (code " + statusCode + ").");
    }

    /**
     * Jackson's default ObjectMapper rejects unknown JSON properties, so an extra field in a
     * response fails here.
     */
    private <T> T readJson(String responseBody, Class<T> responseType) {
        try {
            return objectMapper.readValue(responseBody, responseType);
        } catch (JsonProcessingException exception) {
            // Thrown as a CompletionException so the future does not wrap it again; callers see
            // the IllegalStateException as the cause, the same way AuthApiException failures
            // arrive.
            throw new CompletionException(new IllegalStateException(
                    "La réponse de l’API est invalide.",
                    exception));
        }
    }
}
