/*
 * Looks up the input binding for a raw integer key code through a fixed four-entry table built
 * once when the class loads; callers go through the shared singleton.
 */
package app.jalmetra.html5.input;

import com.caltania.inputcontrols.Binding;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

public final class Html5RawAndroidKeyMap {
    public static final Html5RawAndroidKeyMap INSTANCE = new Html5RawAndroidKeyMap();
    public static final int $stable;
    private static final Map ANDROID_TO_BINDING;

    static {
        ANDROID_TO_BINDING = MapsKt.mapOf(
                TuplesKt.to(19, Binding.KEY_UP),
                TuplesKt.to(20, Binding.KEY_DOWN),
                TuplesKt.to(21, Binding.KEY_LEFT),
                TuplesKt.to(22, Binding.KEY_RIGHT)
        );
        $stable = 8;
    }

    private Html5RawAndroidKeyMap() {
    }

    /**
     * Boxes the code for the map lookup, and any code outside the table returns null.
     */
    public final Binding bindingFor(int keyCode) {
        return (Binding) ANDROID_TO_BINDING.get(keyCode);
    }
}
