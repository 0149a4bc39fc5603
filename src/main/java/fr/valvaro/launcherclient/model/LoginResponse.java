/*
 * Account, username, Minecraft UUID, bearer token and expiry from a 200 login.
 */
package fr.valvaro.launcherclient.model;

public record LoginResponse(
        String accountId,
        String username,
        String minecraftUuid,
        String accessToken,
        String expiresAt) {
}
