// Stand-in for the Wine container engine's controls profile list
// (com.caltania.inputcontrols.InputControlsManager), which is not part of this project: the
// profiles are JSON files under the app's files folder (`files/profiles`).
package com.caltania.inputcontrols;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Loads the controls profiles from their JSON files and makes new ones. */
public class InputControlsManager {
    private static final Pattern FILE_NAME = Pattern.compile("controls-(\\d+)\\.json");

    private final File profilesDir;

    public InputControlsManager(Context context) {
        profilesDir = new File(context.getFilesDir(), "profiles");
    }

    /** Every saved profile, by id. */
    public List<ControlsProfile> getProfiles() {
        List<Integer> ids = new ArrayList<>();
        String[] names = profilesDir.list();
        if (names != null) {
            for (String name : names) {
                Matcher matcher = FILE_NAME.matcher(name);
                if (matcher.matches()) ids.add(Integer.parseInt(matcher.group(1)));
            }
        }
        ids.sort(null);
        List<ControlsProfile> profiles = new ArrayList<>();
        for (int id : ids) profiles.add(new ControlsProfile(profilesDir, id));
        return profiles;
    }

    /** A new saved profile named [name], with the next free id. */
    public ControlsProfile createProfile(String name) {
        int id = 1;
        for (ControlsProfile profile : getProfiles()) id = Math.max(id, profile.getId() + 1);
        ControlsProfile profile = new ControlsProfile(profilesDir, id);
        profile.setDisplayName(name);
        profile.save();
        return profile;
    }

    /** A new saved profile holding [data] (a profile's JSON from [ControlsProfile.toJSON]) under the next free id. */
    public ControlsProfile importProfile(org.json.JSONObject data) {
        ControlsProfile profile = createProfile(data.optString("name"));
        try {
            java.nio.file.Files.write(new File(profilesDir, "controls-" + profile.getId() + ".json").toPath(),
                data.put("id", profile.getId()).toString(2).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (java.io.IOException | org.json.JSONException e) {
            throw new IllegalStateException("could not import a controls profile", e);
        }
        return new ControlsProfile(profilesDir, profile.getId());
    }

    /** The saved profile [id], or null when there is none. */
    public ControlsProfile getProfile(int id) {
        for (ControlsProfile profile : getProfiles()) if (profile.getId() == id) return profile;
        return null;
    }

    /** Deletes the saved profile. */
    public void removeProfile(ControlsProfile profile) {
        profile.delete();
    }
}
