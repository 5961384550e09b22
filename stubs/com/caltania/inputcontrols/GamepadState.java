// Stand-in for the Wine container engine's virtual gamepad state (com.caltania.inputcontrols.GamepadState),
// which is not part of this project. The app only passes it on.
package com.caltania.inputcontrols;

/** The state of the virtual gamepad sent to the game. */
public class GamepadState {
}
