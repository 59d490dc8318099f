package jp.norvemex.mb.dtm;

/**
 * Application-wide settings fixed at start-up.
 */
public class AppConfig {
    static boolean debugMode;

    public static void setDebugMode(boolean enabled) {
        debugMode = enabled;
    }
}
