// Stand-in for the Wine container engine's program launcher
// (com.caltania.xenvironment.components.BionicProgramLauncherComponent), which is not part of this
// project. It runs no Windows program: a shell command gives no output, and a started program only
// shows one empty top-level window on the session's X server (named by the program's file) until it
// is stopped, when the termination callback hears a clean exit.
package com.caltania.xenvironment.components;

import com.caltania.container.Container;
import com.caltania.core.envvars.EnvVars;
import com.caltania.xenvironment.EnvironmentComponent;
import com.caltania.xserver.Window;
import com.caltania.xserver.XServer;

/** Starts the game's Wine session and runs commands inside it: runs nothing in this stand-in. */
public class BionicProgramLauncherComponent extends EnvironmentComponent {
    /** Told the exit status of the guest program when it ends. */
    public interface TerminationCallback {
        void onTerminate(int status);
    }

    private Container container;
    private String fexCorePreset;
    private EnvVars envVars;
    private String guestExecutable;
    private TerminationCallback terminationCallback;
    private Window window;

    public Container getContainer() { return container; }

    public void setContainer(Container container) { this.container = container; }

    public String getFexCorePreset() { return fexCorePreset; }

    public void setFexCorePreset(String fexCorePreset) { this.fexCorePreset = fexCorePreset; }

    public EnvVars getEnvVars() { return envVars; }

    public void setEnvVars(EnvVars envVars) { this.envVars = envVars; }

    /** The Windows command line the session starts. */
    public String getGuestExecutable() { return guestExecutable; }

    public void setGuestExecutable(String guestExecutable) { this.guestExecutable = guestExecutable; }

    public void setTerminationCallback(TerminationCallback terminationCallback) { this.terminationCallback = terminationCallback; }

    /** Runs [command] in the session with [envVars], the [guestEnv] names passed to the guest:
     * nothing is run here, so the output is empty. */
    public String execShellCommand(String command, boolean includeStderr, EnvVars envVars, String[] guestEnv) {
        return "";
    }

    /** "Starts" the guest program: maps its empty window, named by the program's file. */
    @Override
    public synchronized void start() {
        XServerComponent server = environment == null ? null : environment.getComponent(XServerComponent.class);
        if (server == null || guestExecutable == null) return;
        window = new Window(programName(guestExecutable));
        server.getXServer().mapWindow(window);
    }

    /** Ends the guest program: its window goes and the termination callback hears status 0. */
    @Override
    public void stop() {
        Window shown;
        synchronized (this) {
            shown = window;
            window = null;
        }
        if (shown == null) return;
        XServer xServer = environment.getComponent(XServerComponent.class).getXServer();
        xServer.unmapWindow(shown);
        if (terminationCallback != null) terminationCallback.onTerminate(0);
    }

    // The last path part of the program of a command line: `winhandler.exe "A:\game\game.exe" -x` gives
    // "game.exe".
    private static String programName(String commandLine) {
        String program = commandLine;
        int quote = commandLine.indexOf('"');
        if (quote >= 0) {
            int end = commandLine.indexOf('"', quote + 1);
            program = commandLine.substring(quote + 1, end > quote ? end : commandLine.length());
        } else if (commandLine.contains(" ")) {
            program = commandLine.substring(0, commandLine.indexOf(' '));
        }
        return program.substring(Math.max(program.lastIndexOf('\\'), program.lastIndexOf('/')) + 1);
    }
}
