// Stand-in for the Wine container engine's on-screen control (com.caltania.inputcontrols.ControlElement),
// which is not part of this project: its kind, place, size, look and bindings, as kept in a
// profile's JSON file.
package com.caltania.inputcontrols;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** One on-screen control of a profile. */
public class ControlElement {
    /** The kinds of control. */
    public enum Type {BUTTON, D_PAD, STICK, TRACKPAD, RANGE_BUTTON, SHOOTER_MODE}

    /** The outline of a button. */
    public enum Shape {CIRCLE, RECT, ROUND_RECT}

    /** The keys a range button steps through. */
    public enum Range {LETTERS, DIGITS, FUNCTION_KEYS}

    /** Binding slots: a button's combo, a d-pad's or stick's four directions. */
    public static final int SLOT_COUNT = 4;

    private Type type;
    private final float x, y;
    private float scale = 1.0f;
    private String text = "";
    private Shape shape = Shape.CIRCLE;
    private Range range = Range.LETTERS;
    private int orientation;
    private int visibleSegments = 5;
    private boolean scrollLocked;
    private boolean toggleSwitch;
    private int color = 0xFFFFFFFF;
    private int activeColor = 0xFFFFFFFF;
    private boolean activeColorCustom;
    private float opacity = 1.0f;
    private boolean opacityInherited = true;
    private float strokeScale = 1.0f;
    private boolean lookThrough;
    private boolean legacyShooterLookThrough;
    private String movementType = "wasd";
    private String lookType = "mouse";
    private float lookSensitivity = 1.0f;
    private float joystickSize = 1.0f;
    private final BindingCombo[] bindings = new BindingCombo[SLOT_COUNT];

    public ControlElement(Type type, float x, float y) {
        this.type = type;
        this.x = x;
        this.y = y;
        for (int i = 0; i < SLOT_COUNT; i++) bindings[i] = new BindingCombo();
    }

    /** The element as a profile's JSON file keeps it. */
    public JSONObject toJSON() throws JSONException {
        JSONArray slots = new JSONArray();
        for (BindingCombo combo : bindings) slots.put(combo.toString());
        return new JSONObject().put("type", type.name()).put("x", x).put("y", y).put("scale", scale)
            .put("text", text).put("shape", shape.name()).put("range", range.name()).put("orientation", orientation)
            .put("visibleSegments", visibleSegments).put("scrollLocked", scrollLocked).put("toggleSwitch", toggleSwitch)
            .put("color", color).put("activeColor", activeColor).put("activeColorCustom", activeColorCustom)
            .put("opacity", opacity).put("opacityInherited", opacityInherited).put("strokeScale", strokeScale)
            .put("lookThrough", lookThrough).put("legacyShooterLookThrough", legacyShooterLookThrough)
            .put("movementType", movementType).put("lookType", lookType).put("lookSensitivity", lookSensitivity)
            .put("joystickSize", joystickSize).put("bindings", slots);
    }

    /** Reads an element written by [toJSON]; an unknown type throws IllegalArgumentException. */
    public static ControlElement fromJSON(JSONObject item) {
        ControlElement e = new ControlElement(Type.valueOf(item.optString("type")), (float) item.optDouble("x"), (float) item.optDouble("y"));
        e.scale = (float) item.optDouble("scale", 1.0);
        e.text = item.optString("text");
        e.shape = Shape.valueOf(item.optString("shape", Shape.CIRCLE.name()));
        e.range = Range.valueOf(item.optString("range", Range.LETTERS.name()));
        e.orientation = item.optInt("orientation");
        e.visibleSegments = item.optInt("visibleSegments", e.visibleSegments);
        e.scrollLocked = item.optBoolean("scrollLocked");
        e.toggleSwitch = item.optBoolean("toggleSwitch");
        e.color = item.optInt("color", e.color);
        e.activeColor = item.optInt("activeColor", e.activeColor);
        e.activeColorCustom = item.optBoolean("activeColorCustom");
        e.opacity = (float) item.optDouble("opacity", 1.0);
        e.opacityInherited = item.optBoolean("opacityInherited", true);
        e.strokeScale = (float) item.optDouble("strokeScale", 1.0);
        e.lookThrough = item.optBoolean("lookThrough");
        e.legacyShooterLookThrough = item.optBoolean("legacyShooterLookThrough");
        e.movementType = item.optString("movementType", e.movementType);
        e.lookType = item.optString("lookType", e.lookType);
        e.lookSensitivity = (float) item.optDouble("lookSensitivity", 1.0);
        e.joystickSize = (float) item.optDouble("joystickSize", 1.0);
        JSONArray slots = item.optJSONArray("bindings");
        for (int i = 0; slots != null && i < Math.min(SLOT_COUNT, slots.length()); i++) e.bindings[i] = BindingCombo.parse(slots.optString(i));
        return e;
    }

    public Type getType() { return type; }

    public void setType(Type type) { this.type = type; }

    public float getX() { return x; }

    public float getY() { return y; }

    public float getScale() { return scale; }

    public void setScale(float scale) { this.scale = scale; }

    public String getText() { return text; }

    public void setText(String text) { this.text = text; }

    public Shape getShape() { return shape; }

    public void setShape(Shape shape) { this.shape = shape; }

    public Range getRange() { return range; }

    public void setRange(Range range) { this.range = range; }

    public int getOrientation() { return orientation; }

    public void setOrientation(int orientation) { this.orientation = orientation; }

    public int getVisibleSegments() { return visibleSegments; }

    public void setVisibleSegments(int visibleSegments) { this.visibleSegments = visibleSegments; }

    public boolean isScrollLocked() { return scrollLocked; }

    public void setScrollLocked(boolean scrollLocked) { this.scrollLocked = scrollLocked; }

    public boolean isToggleSwitch() { return toggleSwitch; }

    public void setToggleSwitch(boolean toggleSwitch) { this.toggleSwitch = toggleSwitch; }

    public int getColor() { return color; }

    public void setColor(int color) { this.color = color; }

    public int getActiveColor() { return activeColor; }

    public void setActiveColor(int activeColor) { this.activeColor = activeColor; }

    public boolean isActiveColorCustom() { return activeColorCustom; }

    public void setActiveColorCustom(boolean activeColorCustom) { this.activeColorCustom = activeColorCustom; }

    public float getOpacity() { return opacity; }

    public void setOpacity(float opacity) { this.opacity = opacity; }

    public boolean isOpacityInherited() { return opacityInherited; }

    public void setOpacityInherited(boolean opacityInherited) { this.opacityInherited = opacityInherited; }

    public float getStrokeScale() { return strokeScale; }

    public void setStrokeScale(float strokeScale) { this.strokeScale = strokeScale; }

    public boolean isLookThrough() { return lookThrough; }

    public void setLookThrough(boolean lookThrough) { this.lookThrough = lookThrough; }

    public boolean isLegacyShooterLookThrough() { return legacyShooterLookThrough; }

    public void setLegacyShooterLookThrough(boolean legacyShooterLookThrough) { this.legacyShooterLookThrough = legacyShooterLookThrough; }

    public String getMovementType() { return movementType; }

    public void setMovementType(String movementType) { this.movementType = movementType; }

    public String getLookType() { return lookType; }

    public void setLookType(String lookType) { this.lookType = lookType; }

    public float getLookSensitivity() { return lookSensitivity; }

    public void setLookSensitivity(float lookSensitivity) { this.lookSensitivity = lookSensitivity; }

    public float getJoystickSize() { return joystickSize; }

    public void setJoystickSize(float joystickSize) { this.joystickSize = joystickSize; }

    public BindingCombo getBindingAt(int slot) { return bindings[slot]; }

    public void setBindingAt(int slot, BindingCombo combo) { bindings[slot] = combo; }
}
