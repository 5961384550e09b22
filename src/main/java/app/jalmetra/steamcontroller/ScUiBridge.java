/*
 * Link from controller input to the app UI: cursor moves and taps, navigation keys, the quick
 * menu, and a flag for whether a menu is taking input.
 */
package app.jalmetra.steamcontroller;

public interface ScUiBridge {
    void cursorTap();

    void hideCursor();

    boolean isMenuCapturing();

    void moveCursor(int dx, int dy);

    void nav(ScNavKey scNavKey);

    void openQuickMenu();

    /**
     * Holds empty bodies for moveCursor, cursorTap and hideCursor, so an implementation that
     * relies on them does nothing for those calls.
     */
    public abstract class DefaultImpls {
        public static void moveCursor(ScUiBridge bridge, int dx, int dy) {
        }

        public static void cursorTap(ScUiBridge bridge) {
        }

        public static void hideCursor(ScUiBridge bridge) {
        }
    }
}
