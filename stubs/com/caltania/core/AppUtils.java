// Stand-in for the Wine container engine's app helpers (com.caltania.core.AppUtils), which are not
// part of this project: only the screen-size parser the app calls.
package com.caltania.core;

/** Small helpers shared by the container code. */
public final class AppUtils {
    private AppUtils() {}

    /** "1920x1080" as {1920, 1080}; null for a missing or malformed size. */
    public static int[] parseScreenSize(String screenSize) {
        if (screenSize == null) return null;
        String[] parts = screenSize.trim().split("x");
        if (parts.length != 2) return null;
        try {
            int width = Integer.parseInt(parts[0].trim());
            int height = Integer.parseInt(parts[1].trim());
            return width > 0 && height > 0 ? new int[]{width, height} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
