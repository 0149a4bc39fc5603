/*
 * Ticket and expiry text read from a 201 game-ticket response.
 */
package fr.valvaro.launcherclient.model;

public record GameTicketResponse(String ticket, String expiresAt) {
}
