// Stand-in for the Wine container engine's OpenGL renderer (com.caltania.renderer.GLRenderer), which
// is not part of this project. Nothing is rendered here.
package com.caltania.renderer;

/** The X server's OpenGL renderer: draws nothing in this stand-in. */
public class GLRenderer {
}
