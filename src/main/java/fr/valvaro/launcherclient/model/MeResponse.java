/*
 * Account fields returned by a 200 from /api/auth/me.
 */
package fr.valvaro.launcherclient.model;

public record MeResponse(String accountId, String username, String minecraftUuid) {
}
