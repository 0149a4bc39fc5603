/*
 * Stand-in for Minecraft itself, which can't be had here: the FlowUpdater stand-in puts this class
 * in client.jar. It prints what it was started with, shows a small window titled with the player
 * name and exits when that window is closed.
 */
package fr.flowarg.flowupdater.standin;

import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public final class StandInGame {
    private StandInGame() {
    }

    public static void main(String[] args) {
        List<String> arguments = Arrays.asList(args);
        String playerName = valueOf(arguments, "--username");
        String server = valueOf(arguments, "--quickPlayMultiplayer");

        System.out.println("Minecraft (stand-in) démarré");
        System.out.println("Joueur : " + playerName + " (UUID " + valueOf(arguments, "--uuid") + ")");
        System.out.println("Fenêtre : " + valueOf(arguments, "--width") + "x" + valueOf(arguments, "--height")
                + ", plein écran : " + arguments.contains("--fullscreen"));
        System.out.println("Serveur : " + server);
        System.out.println("VALVARO_GAME_TICKET présent : " + (System.getenv("VALVARO_GAME_TICKET") != null));
        System.out.println("VALVARO_LOCKED présent : " + (System.getenv("VALVARO_LOCKED") != null));

        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame(playerName);
            frame.add(new JLabel("Minecraft (stand-in) — " + server, SwingConstants.CENTER));
            frame.setSize(360, 120);
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setVisible(true);
        });
    }

    private static String valueOf(List<String> arguments, String name) {
        int index = arguments.indexOf(name);
        return index >= 0 && index + 1 < arguments.size() ? arguments.get(index + 1) : null;
    }
}
