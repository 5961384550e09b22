// Stand-in for the Wine container engine's binding combination (com.caltania.inputcontrols.BindingCombo),
// which is not part of this project: the bindings one control sends together, written "KEY_UP+KEY_LEFT".
package com.caltania.inputcontrols;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Bindings sent together by one control; none for an unbound slot. */
public class BindingCombo {
    private final List<Binding> bindings;

    public BindingCombo(Binding... bindings) {
        this.bindings = Collections.unmodifiableList(new ArrayList<>(Arrays.asList(bindings)));
    }

    public List<Binding> getBindings() { return bindings; }

    /** Reads what [toString] wrote; unknown names are left out. */
    public static BindingCombo parse(String text) {
        List<Binding> list = new ArrayList<>();
        for (String name : text.split("\\+")) {
            for (Binding b : Binding.values()) if (b.name().equals(name)) list.add(b);
        }
        return new BindingCombo(list.toArray(new Binding[0]));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BindingCombo && ((BindingCombo) o).bindings.equals(bindings);
    }

    @Override
    public int hashCode() { return bindings.hashCode(); }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (Binding b : bindings) text.append(text.length() > 0 ? "+" : "").append(b.name());
        return text.toString();
    }
}
