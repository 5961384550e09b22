// Stand-in for the Wine container engine's GPU information (com.caltania.core.GPUInformation), which
// is not part of this project. It reads the strings of the current OpenGL ES context; with no
// context (or under Robolectric) they are unknown (null).
package com.caltania.core;

import android.content.Context;
import android.opengl.GLES20;

/** The GPU's renderer, vendor and driver version strings. */
public final class GPUInformation {
    private GPUInformation() {}

    public static String getRenderer(Context context) {
        return glString(GLES20.GL_RENDERER);
    }

    public static String getVendor(Context context) {
        return glString(GLES20.GL_VENDOR);
    }

    public static String getVersion(Context context) {
        return glString(GLES20.GL_VERSION);
    }

    private static String glString(int name) {
        try {
            return GLES20.glGetString(name);
        } catch (Throwable e) {
            // No GL library or context: unknown.
            return null;
        }
    }
}
