/*
 * Body AuthApiClient serializes to JSON and posts to /api/auth/login.
 */
package fr.valvaro.launcherclient.model;

public record LoginRequest(String identifier, String password, boolean rememberMe) {
}
