/*
 * One news item; LauncherNewsService strips and length-checks each field.
 */
package fr.valvaro.launcherclient.model;

public record LauncherNews(String title, String description, String date) {
}
