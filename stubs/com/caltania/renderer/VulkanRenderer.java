// Stand-in for the Wine container engine's Vulkan renderer (com.caltania.renderer.VulkanRenderer),
// which is not part of this project. Nothing is rendered here and no screen effect is ever on.
package com.caltania.renderer;

/** The X server's Vulkan renderer: draws nothing in this stand-in. */
public class VulkanRenderer {
    /** Turns every screen effect off: none is on here. */
    public void resetScreenEffects() {}

    /** Whether the screen effects need the compositor: never, as none is on. */
    public boolean isEffectsRequireCompositor() {
        return false;
    }
}
