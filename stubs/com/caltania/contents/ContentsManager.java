// Stand-in for the Wine container engine's content packs (com.caltania.contents.ContentsManager),
// which are not part of this project. A pack here is a folder `files/contents/<entry name>`; none is
// installed by the app itself.
package com.caltania.contents;

import android.content.Context;

import java.io.File;

/** The installed content packs (Wine builds, FEX builds ...). */
public class ContentsManager {
    private final File contentsDir;

    public ContentsManager(Context context) {
        contentsDir = contentsDir(context);
    }

    private static File contentsDir(Context context) {
        return new File(context.getFilesDir(), "contents");
    }

    /** An installed pack. */
    public static class ContentProfile {
        public final String entryName;

        ContentProfile(String entryName) {
            this.entryName = entryName;
        }
    }

    /** The pack installed under [entryName] (e.g. "fexcore-2508"), or null when there is none. */
    public ContentProfile getProfileByEntryName(String entryName) {
        return new File(contentsDir, entryName).isDirectory() ? new ContentProfile(entryName) : null;
    }

    /** The folder a pack is installed in, or null for no pack. */
    public static File getInstallDir(Context context, ContentProfile profile) {
        return profile == null ? null : new File(contentsDir(context), profile.entryName);
    }
}
