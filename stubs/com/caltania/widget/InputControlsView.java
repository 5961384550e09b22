// Stand-in for the Wine container engine's on-screen controls view (com.caltania.widget.InputControlsView),
// which is not part of this project: a plain Android View that draws nothing.
package com.caltania.widget;

import android.content.Context;
import android.view.View;

/** The view the on-screen controls are drawn in: empty in this stand-in. */
public class InputControlsView extends View {
    public InputControlsView(Context context) {
        super(context);
    }
}
