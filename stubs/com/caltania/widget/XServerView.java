// Stand-in for the Wine container engine's X server view (com.caltania.widget.XServerView), which is
// not part of this project. It draws nothing: the game's screen stays empty.
package com.caltania.widget;

import android.content.Context;
import android.view.View;

import com.caltania.renderer.VulkanRenderer;
import com.caltania.xserver.XServer;

/** The view that shows the X server's screen, through its renderer (Vulkan or OpenGL). */
public class XServerView extends View {
    private final XServer xServer;
    private final Object renderer = new VulkanRenderer();

    public XServerView(Context context, XServer xServer) {
        super(context);
        this.xServer = xServer;
    }

    public XServer getXServer() {
        return xServer;
    }

    /** The renderer that draws the screen: a VulkanRenderer or a GLRenderer. */
    public Object getRenderer() {
        return renderer;
    }
}
