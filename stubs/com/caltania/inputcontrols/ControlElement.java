// Stand-in for the Wine container engine's on-screen control (com.caltania.inputcontrols.ControlElement),
// which is not part of this project: its kind, place and size, as kept in a profile's JSON file.
package com.caltania.inputcontrols;

/** One on-screen control of a profile. */
public class ControlElement {
    /** The kinds of control. */
    public enum Type {BUTTON, D_PAD, STICK, TRACKPAD, RANGE_BUTTON, SHOOTER_MODE}

    /** The outline of a button. */
    public enum Shape {CIRCLE, RECT, ROUND_RECT}

    /** The keys a range button steps through. */
    public enum Range {LETTERS, DIGITS, FUNCTION_KEYS}

    private final Type type;
    private final float x, y;
    private float scale = 1.0f;

    public ControlElement(Type type, float x, float y) {
        this.type = type;
        this.x = x;
        this.y = y;
    }

    public Type getType() { return type; }

    public float getX() { return x; }

    public float getY() { return y; }

    public float getScale() { return scale; }

    public void setScale(float scale) { this.scale = scale; }
}
