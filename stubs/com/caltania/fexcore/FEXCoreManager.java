// Stand-in for the Wine container engine's FEX manager (com.caltania.fexcore.FEXCoreManager), which is
// not part of this project. FEX is not run here and no per-app FEX configs exist.
package com.caltania.fexcore;

/** FEX per-app configs. */
public final class FEXCoreManager {
    private FEXCoreManager() {}

    /** The executable name a per-app FEX config is kept under, or null when there is none. */
    public static String findAppConfigExeName(String exeName) {
        return null;
    }
}
