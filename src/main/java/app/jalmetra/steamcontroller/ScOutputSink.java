/*
 * Receiver for produced output: X key presses and releases, whole gamepad states, pointer buttons,
 * relative moves in int steps and absolute moves in floats.
 */
package app.jalmetra.steamcontroller;

import com.caltania.inputcontrols.GamepadState;
import com.caltania.xserver.Pointer;
import com.caltania.xserver.XKeycode;

public interface ScOutputSink {
    void key(XKeycode keycode, boolean pressed);

    void gamepad(GamepadState gamepadState);

    void mouseButton(Pointer.Button button, boolean pressed);

    void mouseMove(int dx, int dy);

    void mouseMoveAbs(float x, float y);
}
