// Stand-in for the Wine container engine's program launcher
// (com.caltania.xenvironment.components.BionicProgramLauncherComponent), which is not part of this
// project. It runs no Windows program: a shell command gives no output.
package com.caltania.xenvironment.components;

import com.caltania.container.Container;
import com.caltania.core.envvars.EnvVars;

/** Starts the game's Wine session and runs commands inside it: runs nothing in this stand-in. */
public class BionicProgramLauncherComponent {
    private Container container;
    private String fexCorePreset;
    private EnvVars envVars;

    public Container getContainer() { return container; }

    public void setContainer(Container container) { this.container = container; }

    public String getFexCorePreset() { return fexCorePreset; }

    public void setFexCorePreset(String fexCorePreset) { this.fexCorePreset = fexCorePreset; }

    public EnvVars getEnvVars() { return envVars; }

    public void setEnvVars(EnvVars envVars) { this.envVars = envVars; }

    /** Runs [command] in the session with [envVars], the [guestEnv] names passed to the guest:
     * nothing is run here, so the output is empty. */
    public String execShellCommand(String command, boolean includeStderr, EnvVars envVars, String[] guestEnv) {
        return "";
    }
}
