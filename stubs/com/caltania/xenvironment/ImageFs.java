// Stand-in for the Wine container engine's guest file system (com.caltania.xenvironment.ImageFs),
// which is not part of this project: its paths under the app's files folder (`files/imagefs`),
// which this project does not fill.
package com.caltania.xenvironment;

import android.content.Context;

import java.io.File;

/** The guest file system the engine runs Wine from. */
public class ImageFs {
    private final File rootDir;

    private ImageFs(File rootDir) {
        this.rootDir = rootDir;
    }

    public static ImageFs find(Context context) {
        return new ImageFs(new File(context.getFilesDir(), "imagefs"));
    }

    public File getRootDir() {
        return rootDir;
    }

    /** The Wine build's folder inside the image. */
    public String getWinePath() {
        return new File(rootDir, "opt/wine").getPath();
    }
}
