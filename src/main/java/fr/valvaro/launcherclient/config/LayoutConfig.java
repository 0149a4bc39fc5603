package fr.valvaro.launcherclient.config;

/**
 * Layout configuration of the launcher window.
 */
public final class LayoutConfig {

    private LayoutConfig() {
    }

    // Window dimensions
    public static final double WINDOW_WIDTH = 960.0;
    public static final double WINDOW_HEIGHT = 540.0;

    // Central logo dimensions and position
    public static final double LOGO_TOP = 50.0;          // Distance from top edge
    public static final double LOGO_LEFT = 60.0;         // Distance from left edge
    public static final double LOGO_WIDTH = 220.0;       // Logo width

    // Login card position
    public static final double LOGIN_CARD_TOP = 100.0;   // Distance from top edge
    /**
     * With the 960-wide window, the logo spans x 60 to 280 and the card spans 890 - 320 = 570 to
     * 960 - 70 = 890, so the two never overlap.
     */
    public static final double LOGIN_CARD_RIGHT = 70.0;  // Distance from right edge
    public static final double LOGIN_CARD_WIDTH = 320.0; // Card width
}
