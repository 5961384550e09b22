// Stand-in for the Wine container engine's environment list (com.caltania.core.envvars.EnvVars),
// which is not part of this project. The text form is "K=V K2=V2": entries separated by spaces, a
// space inside a value written as "\ ".
package com.caltania.core.envvars;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** An ordered set of environment variables, iterated by name. */
public class EnvVars implements Iterable<String> {
    private final LinkedHashMap<String, String> vars = new LinkedHashMap<>();

    public EnvVars() {}

    /** Parses the "K=V K2=V2" form; entries without '=' are skipped. */
    public EnvVars(String text) {
        if (text == null) return;
        StringBuilder entry = new StringBuilder();
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : ' ';
            if (c == '\\' && i + 1 < text.length() && text.charAt(i + 1) == ' ') {
                entry.append(' ');
                i++;
            } else if (c == ' ') {
                int eq = entry.indexOf("=");
                if (eq > 0) vars.put(entry.substring(0, eq), entry.substring(eq + 1));
                entry.setLength(0);
            } else {
                entry.append(c);
            }
        }
    }

    /** The value of [name], or "" when it is not set. */
    public String get(String name) {
        String value = vars.get(name);
        return value != null ? value : "";
    }

    /** Sets [name]; a name already set keeps its place in the order. */
    public void put(String name, String value) {
        vars.put(name, value);
    }

    public void putAll(EnvVars other) {
        vars.putAll(other.vars);
    }

    public boolean has(String name) {
        return vars.containsKey(name);
    }

    public void remove(String name) {
        vars.remove(name);
    }

    @Override
    public Iterator<String> iterator() {
        // A copy, so a loop may change the set it walks.
        return new ArrayList<>(vars.keySet()).iterator();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : vars.entrySet()) {
            if (text.length() > 0) text.append(' ');
            text.append(entry.getKey()).append('=').append(entry.getValue().replace(" ", "\\ "));
        }
        return text.toString();
    }
}
