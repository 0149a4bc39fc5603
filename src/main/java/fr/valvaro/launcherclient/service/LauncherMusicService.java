/*
 * Plays one bundled track on a loop through a single static MediaPlayer shared by all calls. start
 * creates and plays it, stop disposes it and clears the field, and the mute and volume setters act
 * on it only while it exists.
 */
package fr.valvaro.launcherclient.service;

import java.net.URL;

import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;

public final class LauncherMusicService {

    private static final double DEFAULT_VOLUME = 0.30;
    private static MediaPlayer mediaPlayer;

    private LauncherMusicService() {
    }

    public static void start() {
        // Évite de créer plusieurs MediaPlayer si le service est appelé deux fois.
        if (mediaPlayer != null) {
            return;
        }

        URL musicUrl = LauncherMusicService.class.getResource(
                "/fr/valvaro/launcherclient/audio/launcher-music.mp3");

        // A missing resource leaves the field null, so a later start tries again.
        if (musicUrl == null) {
            System.err.println("Musique du launcher introuvable.");
            return;
        }

        try {
            Media media = new Media(musicUrl.toExternalForm());
            mediaPlayer = new MediaPlayer(media);

            // Boucle infinie du fichier audio.
            mediaPlayer.setCycleCount(MediaPlayer.INDEFINITE);

            mediaPlayer.setVolume(DEFAULT_VOLUME);

            mediaPlayer.setOnError(() ->
                    System.err.println("Erreur audio : " + mediaPlayer.getError()));

            mediaPlayer.play();
        } catch (RuntimeException exception) {
            // Resetting to null drops a half-built player so the next start can retry.
            mediaPlayer = null;
            System.err.println("Impossible de démarrer la musique : " + exception.getMessage());
        }
    }

    public static void stop() {
        if (mediaPlayer == null) {
            return;
        }

        mediaPlayer.stop();
        mediaPlayer.dispose();
        // Clearing the field lets a following start build a new player.
        mediaPlayer = null;
    }

    public static void setMuted(boolean muted) {
        if (mediaPlayer != null) {
            mediaPlayer.setMute(muted);
        }
    }

    public static void setVolume(double volume) {
        if (mediaPlayer == null) {
            return;
        }

        // Sécurité : JavaFX accepte un volume entre 0.0 et 1.0.
        double safeVolume = Math.max(0.0, Math.min(1.0, volume));
        mediaPlayer.setVolume(safeVolume);
    }
}
