// Stand-in for the Wine container engine's controls profile (com.caltania.inputcontrols.ControlsProfile),
// which is not part of this project. A profile is a JSON file `files/profiles/controls-<id>.json`
// with its name, the physical stick tuning and its on-screen elements.
package com.caltania.inputcontrols;

import com.caltania.widget.InputControlsView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A set of controls and stick settings, kept in one JSON file. */
public class ControlsProfile {
    public static final int DEFAULT_STICK_DEADZONE_MODE = 0;
    public static final int DEFAULT_STICK_DIGITAL_MODE = 0;

    private final int id;
    private final File file;
    private String name = "";
    private float leftStickDeadzone = 0.15f, rightStickDeadzone = 0.15f;
    private float leftStickSensitivity = 1.0f, rightStickSensitivity = 1.0f;
    private int leftStickDeadzoneMode = DEFAULT_STICK_DEADZONE_MODE, rightStickDeadzoneMode = DEFAULT_STICK_DEADZONE_MODE;
    private int leftStickDigitalMode = DEFAULT_STICK_DIGITAL_MODE, rightStickDigitalMode = DEFAULT_STICK_DIGITAL_MODE;
    private final List<ControlElement> elements = new ArrayList<>();

    /** Opens profile [id] in [dir], reading its settings when its file exists. */
    ControlsProfile(File dir, int id) {
        this.id = id;
        this.file = new File(dir, "controls-" + id + ".json");
        JSONObject data = read();
        if (data == null) return;
        name = data.optString("name");
        leftStickDeadzone = (float) data.optDouble("leftStickDeadzone", leftStickDeadzone);
        leftStickSensitivity = (float) data.optDouble("leftStickSensitivity", leftStickSensitivity);
        leftStickDeadzoneMode = data.optInt("leftStickDeadzoneMode", leftStickDeadzoneMode);
        leftStickDigitalMode = data.optInt("leftStickDigitalMode", leftStickDigitalMode);
        rightStickDeadzone = (float) data.optDouble("rightStickDeadzone", rightStickDeadzone);
        rightStickSensitivity = (float) data.optDouble("rightStickSensitivity", rightStickSensitivity);
        rightStickDeadzoneMode = data.optInt("rightStickDeadzoneMode", rightStickDeadzoneMode);
        rightStickDigitalMode = data.optInt("rightStickDigitalMode", rightStickDigitalMode);
    }

    private JSONObject read() {
        if (!file.isFile()) return null;
        try {
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /** Loads the profile's on-screen elements from its file, for [view] to show. */
    public void loadElements(InputControlsView view) {
        elements.clear();
        JSONObject data = read();
        JSONArray list = data != null ? data.optJSONArray("elements") : null;
        if (list == null) return;
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item == null) continue;
            try {
                ControlElement element = new ControlElement(ControlElement.Type.valueOf(item.optString("type")),
                    (float) item.optDouble("x"), (float) item.optDouble("y"));
                element.setScale((float) item.optDouble("scale", 1.0));
                elements.add(element);
            } catch (IllegalArgumentException e) {
                // An element of an unknown kind is left out.
            }
        }
    }

    /** Writes the profile's settings and elements to its file. */
    public void save() {
        try {
            JSONArray list = new JSONArray();
            for (ControlElement element : elements) {
                list.put(new JSONObject().put("type", element.getType().name()).put("x", element.getX())
                    .put("y", element.getY()).put("scale", element.getScale()));
            }
            JSONObject data = new JSONObject()
                .put("id", id)
                .put("name", name)
                .put("leftStickDeadzone", leftStickDeadzone)
                .put("leftStickSensitivity", leftStickSensitivity)
                .put("leftStickDeadzoneMode", leftStickDeadzoneMode)
                .put("leftStickDigitalMode", leftStickDigitalMode)
                .put("rightStickDeadzone", rightStickDeadzone)
                .put("rightStickSensitivity", rightStickSensitivity)
                .put("rightStickDeadzoneMode", rightStickDeadzoneMode)
                .put("rightStickDigitalMode", rightStickDigitalMode)
                .put("elements", list);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), data.toString(2).getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("could not save controls profile " + id, e);
        }
    }

    public int getId() { return id; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public List<ControlElement> getElements() { return Collections.unmodifiableList(elements); }

    public float getLeftStickDeadzone() { return leftStickDeadzone; }

    public void setLeftStickDeadzone(float value) { leftStickDeadzone = value; }

    public float getLeftStickSensitivity() { return leftStickSensitivity; }

    public void setLeftStickSensitivity(float value) { leftStickSensitivity = value; }

    public int getLeftStickDeadzoneMode() { return leftStickDeadzoneMode; }

    public void setLeftStickDeadzoneMode(int value) { leftStickDeadzoneMode = value; }

    public int getLeftStickDigitalMode() { return leftStickDigitalMode; }

    public void setLeftStickDigitalMode(int value) { leftStickDigitalMode = value; }

    public float getRightStickDeadzone() { return rightStickDeadzone; }

    public void setRightStickDeadzone(float value) { rightStickDeadzone = value; }

    public float getRightStickSensitivity() { return rightStickSensitivity; }

    public void setRightStickSensitivity(float value) { rightStickSensitivity = value; }

    public int getRightStickDeadzoneMode() { return rightStickDeadzoneMode; }

    public void setRightStickDeadzoneMode(int value) { rightStickDeadzoneMode = value; }

    public int getRightStickDigitalMode() { return rightStickDigitalMode; }

    public void setRightStickDigitalMode(int value) { rightStickDigitalMode = value; }
}
