// Stand-in for the Wine container engine's environment part (com.caltania.xenvironment.EnvironmentComponent),
// which is not part of this project: a part that the environment starts and stops.
package com.caltania.xenvironment;

/** One part of a running game's environment (the X server, the Wine program ...). */
public abstract class EnvironmentComponent {
    /** The environment this part was added to. */
    protected XEnvironment environment;

    public abstract void start();

    public abstract void stop();
}
