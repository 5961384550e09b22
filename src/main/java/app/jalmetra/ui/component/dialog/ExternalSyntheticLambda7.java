/*
 * Acts as a one-argument callback built around an element, an index, a binding combo, a view and
 * five pieces of editor state, all captured at construction. Each invocation passes all of them,
 * plus the combo it receives, to ElementEditorDialogKt.bindingComboSelected and returns that
 * call's result.
 */
package app.jalmetra.ui.component.dialog;

import androidx.compose.runtime.MutableIntState;
import androidx.compose.runtime.MutableState;
import com.caltania.inputcontrols.BindingCombo;
import com.caltania.inputcontrols.ControlElement;
import com.caltania.widget.InputControlsView;
import kotlin.jvm.functions.Function1;

/** Forwards a selected binding combo, together with the captured editor state, to the dialog. */
public final class ExternalSyntheticLambda7 implements Function1 {
    public final ControlElement element;
    public final int index;
    public final BindingCombo combo;
    public final InputControlsView view;
    public final MutableState state;
    public final MutableState state2;
    public final MutableState state3;
    public final MutableState state4;
    public final MutableIntState intState;

    /**
     * Only references are stored, so the state holders stay shared with the caller and a change
     * made through either side is seen by both.
     */
    public ExternalSyntheticLambda7(ControlElement controlElement, int index, BindingCombo bindingCombo, InputControlsView inputControlsView, MutableState mutableState, MutableState mutableState2, MutableState mutableState3, MutableState mutableState4, MutableIntState mutableIntState) {
        this.element = controlElement;
        this.index = index;
        this.combo = bindingCombo;
        this.view = inputControlsView;
        this.state = mutableState;
        this.state2 = mutableState2;
        this.state3 = mutableState3;
        this.state4 = mutableState4;
        this.intState = mutableIntState;
    }

    @Override
    public final Object invoke(Object obj) {
        // The argument is cast without a check, so anything other than a BindingCombo or null
        // throws ClassCastException before bindingComboSelected runs.
        return ElementEditorDialogKt.bindingComboSelected(this.element, this.index, this.combo, this.view, this.state, this.state2, this.state3, this.state4, this.intState, (BindingCombo) obj);
    }
}
