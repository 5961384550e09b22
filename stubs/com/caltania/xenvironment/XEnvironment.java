// Stand-in for the Wine container engine's environment of a running game
// (com.caltania.xenvironment.XEnvironment), which is not part of this project. It holds the parts of a
// session and starts and stops them in order; the parts themselves run nothing (see each one).
package com.caltania.xenvironment;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** The environment of a running game: its X server and its Wine program, started and stopped together. */
public class XEnvironment {
    private final List<EnvironmentComponent> components = new ArrayList<>();

    public XEnvironment(Context context, ImageFs imageFs) {}

    public void addComponent(EnvironmentComponent component) {
        component.environment = this;
        components.add(component);
    }

    /** The part of this type, or null when none was added. */
    public <T extends EnvironmentComponent> T getComponent(Class<T> type) {
        for (EnvironmentComponent component : components) if (type.isInstance(component)) return type.cast(component);
        return null;
    }

    /** Starts the parts in the order they were added. */
    public void startEnvironmentComponents() {
        for (EnvironmentComponent component : components) component.start();
    }

    /** Stops the parts, the last added first. */
    public void stopEnvironmentComponents() {
        for (int i = components.size() - 1; i >= 0; i--) components.get(i).stop();
    }
}
