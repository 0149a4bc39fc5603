/*
 * Fetches one news item as JSON and returns it only after checks on status, size and each field.
 * loadLatestNews sends an uncached GET, requires HTTP 200 and a body of at most 20,000 characters,
 * then readNews parses it with Jackson and validateNews rebuilds the record from stripped,
 * length-limited fields. Every failure is an IllegalStateException thrown inside thenApply, so the
 * returned future fails with it as the cause.
 */
package fr.valvaro.launcherclient.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.valvaro.launcherclient.model.LauncherNews;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

public final class LauncherNewsService {

    /**
     * Read from VALVARO_NEWS_URL when it is set. Redirects are followed according to the client's
     * NORMAL policy.
     */
    private static final URI NEWS_URI = URI.create(Objects.requireNonNullElse(
            System.getenv("VALVARO_NEWS_URL"), "https://launcher-site.example/launcher/news.json"));
    /**
     * Counted in UTF-16 chars of the decoded body, not in bytes.
     */
    private static final int MAXIMUM_RESPONSE_SIZE = 20_000;

    /**
     * One client per service instance; the connect timeout is 8 seconds and each request allows
     * 10.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    private final ObjectMapper objectMapper = new ObjectMapper();

    public CompletableFuture<LauncherNews> loadLatestNews() {
        HttpRequest request = HttpRequest.newBuilder()
                .uri(NEWS_URI)
                .timeout(Duration.ofSeconds(10))
                .header("Accept", "application/json")
                .header("Cache-Control", "no-cache")
                .GET()
                .build();

        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    if (response.statusCode() != 200) {
                        throw new IllegalStateException("Actualité inaccessible : HTTP "
                                + response.statusCode());
                    }

                    String responseBody = response.body();
                    // The whole body is already in memory when this check runs; it limits what is
                    // parsed, not what is downloaded.
                    if (responseBody == null || responseBody.length() > MAXIMUM_RESPONSE_SIZE) {
                        throw new IllegalStateException("Réponse d’actualité invalide");
                    }

                    LauncherNews news = readNews(responseBody);
                    return validateNews(news);
                });
    }

    private LauncherNews readNews(String json) {
        try {
            // A JSON literal null parses to null, which validateNews then rejects.
            return objectMapper.readValue(json, LauncherNews.class);
        } catch (JsonProcessingException exception) {
            throw new IllegalStateException("JSON d’actualité invalide", exception);
        }
    }

    private LauncherNews validateNews(LauncherNews news) {
        if (news == null) {
            throw new IllegalStateException("Actualité absente");
        }

        String title = requireText(news.title(), "titre", 100);
        String description = requireText(news.description(), "description", 600);
        String date = requireText(news.date(), "date", 50);

        // A new record is built so callers get the stripped values, not the raw ones.
        return new LauncherNews(title, description, date);
    }

    private String requireText(String value, String fieldName, int maximumLength) {
        if (value == null || value.isBlank()) {
            throw new IllegalStateException("Le champ " + fieldName + " est absent");
        }

        // Length is measured after strip, so "  Bonjour  " counts as 7 characters and is returned
        // without its spaces.
        String cleanedValue = value.strip();
        if (cleanedValue.length() > maximumLength) {
            throw new IllegalStateException("Le champ " + fieldName + " est trop long");
        }

        return cleanedValue;
    }
}
