// Stand-in for the Wine container engine's X server part (com.caltania.xenvironment.components.XServerComponent),
// which is not part of this project: it holds the session's X server, which runs nothing here.
package com.caltania.xenvironment.components;

import com.caltania.xenvironment.EnvironmentComponent;
import com.caltania.xserver.XServer;

/** The session's X server as a part of its environment. */
public class XServerComponent extends EnvironmentComponent {
    private final XServer xServer;

    public XServerComponent(XServer xServer) {
        this.xServer = xServer;
    }

    public XServer getXServer() {
        return xServer;
    }

    @Override
    public void start() {}

    @Override
    public void stop() {}
}
