// Stand-in for the Wine container engine's Wine build description (com.caltania.core.WineInfo), which
// is not part of this project: what the app reads from a Wine identifier.
package com.caltania.core;

import android.content.Context;

import com.caltania.contents.ContentsManager;

import java.util.Locale;

/** A Wine build named by its identifier (e.g. "proton-9.0-arm64ec"). */
public class WineInfo {
    private final String identifier;

    private WineInfo(String identifier) {
        this.identifier = identifier == null ? "" : identifier;
    }

    public static WineInfo fromIdentifier(Context context, ContentsManager contentsManager, String identifier) {
        return new WineInfo(identifier);
    }

    /** Whether the build is an Arm64EC one, as its identifier says. */
    public boolean isArm64EC() {
        return identifier.toLowerCase(Locale.ROOT).contains("arm64ec");
    }
}
