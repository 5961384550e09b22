// Stand-in for the Wine container engine's binding combination (com.caltania.inputcontrols.BindingCombo),
// which is not part of this project. The app only passes it on.
package com.caltania.inputcontrols;

/** Bindings sent together by one control. */
public class BindingCombo {
}
