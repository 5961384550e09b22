// Stand-in for the Wine container engine's controls profile (com.caltania.inputcontrols.ControlsProfile),
// which is not part of this project. A profile is a JSON file `files/profiles/controls-<id>.json`
// with its name, where it came from, the physical stick tuning, its on-screen elements and named
// lists it keeps as they are (such as physical button bindings and radial menus).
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
    private String sourceKey = "";
    private JSONObject lists = new JSONObject();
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
        sourceKey = data.optString("sourceKey");
        JSONObject savedLists = data.optJSONObject("lists");
        if (savedLists != null) lists = savedLists;
        readElements(data);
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
        readElements(read());
    }

    private void readElements(JSONObject data) {
        elements.clear();
        JSONArray list = data != null ? data.optJSONArray("elements") : null;
        if (list == null) return;
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item == null) continue;
            try {
                elements.add(ControlElement.fromJSON(item));
            } catch (IllegalArgumentException e) {
                // An element of an unknown kind is left out.
            }
        }
    }

    /** Writes the profile's settings and elements to its file. */
    public void save() {
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), toJSON().toString(2).getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("could not save controls profile " + id, e);
        }
    }

    /** The profile as its file holds it. */
    public JSONObject toJSON() throws JSONException {
        JSONArray list = new JSONArray();
        for (ControlElement element : elements) list.put(element.toJSON());
        return new JSONObject()
            .put("id", id)
            .put("name", name)
            .put("sourceKey", sourceKey)
            .put("lists", lists)
            .put("leftStickDeadzone", leftStickDeadzone)
            .put("leftStickSensitivity", leftStickSensitivity)
            .put("leftStickDeadzoneMode", leftStickDeadzoneMode)
            .put("leftStickDigitalMode", leftStickDigitalMode)
            .put("rightStickDeadzone", rightStickDeadzone)
            .put("rightStickSensitivity", rightStickSensitivity)
            .put("rightStickDeadzoneMode", rightStickDeadzoneMode)
            .put("rightStickDigitalMode", rightStickDigitalMode)
            .put("elements", list);
    }

    /** Deletes the profile's file. */
    void delete() {
        file.delete();
    }

    public int getId() { return id; }

    public String getDisplayName() { return name; }

    public void setDisplayName(String name) { this.name = name; }

    /** Where the profile came from (a built-in's key, a container's), "" for one the user made. */
    public String getSourceKey() { return sourceKey; }

    public void setSourceKey(String sourceKey) { this.sourceKey = sourceKey; }

    public List<ControlElement> getElements() { return Collections.unmodifiableList(elements); }

    /** Replaces the on-screen elements. */
    public void setElements(List<ControlElement> elements) {
        this.elements.clear();
        this.elements.addAll(elements);
    }

    /** The named list, empty when the profile has none. */
    public JSONArray getList(String name) {
        JSONArray list = lists.optJSONArray(name);
        return list != null ? list : new JSONArray();
    }

    public void setList(String name, JSONArray list) {
        try {
            lists.put(name, list);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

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
