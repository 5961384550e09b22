// Stand-in for the Wine container engine's input bindings (com.caltania.inputcontrols.Binding), which
// are not part of this project: the bindings the app names.
package com.caltania.inputcontrols;

/** What an on-screen or physical control sends. */
public enum Binding {
    KEY_UP, KEY_DOWN, KEY_LEFT, KEY_RIGHT
}
