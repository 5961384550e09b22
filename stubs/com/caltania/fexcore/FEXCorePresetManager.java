// Stand-in for the Wine container engine's FEX presets (com.caltania.fexcore.FEXCorePresetManager),
// which are not part of this project. FEX is not run here, so a preset sets no variables.
package com.caltania.fexcore;

import android.content.Context;

import com.caltania.core.envvars.EnvVars;

/** FEX presets as environment variables. */
public final class FEXCorePresetManager {
    private FEXCorePresetManager() {}

    /** The variables of [preset]: none in this stand-in. */
    public static EnvVars getEnvVars(Context context, String preset) {
        return new EnvVars();
    }
}
