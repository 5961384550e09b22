/*
 * Shows an on-screen keyboard for a given spec, or hides it.
 */
package app.jalmetra.steamcontroller;

public interface ScKeyboardOverlay {
    void hide();

    void show(ScKeyboardSpec spec);
}
