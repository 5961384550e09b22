package app.jalmetra.html5.input

import android.content.Context

import com.caltania.inputcontrols.ControlElement
import com.caltania.inputcontrols.ControlsProfile
import com.caltania.inputcontrols.InputControlsManager

/**
 * Gives an empty controls profile the on-screen controls of a web game's key map: a D-pad on the
 * left when it maps the arrow keys, and a button on the right for each other mapped key.
 */
object Html5OverlaySeed {
    private val ARROWS = setOf("ArrowUp", "ArrowDown", "ArrowLeft", "ArrowRight")

    /** True when [profile] was empty and got the elements of [packSynthMap] (control → key). */
    fun seedIfEmpty(
        context: Context,
        profile: ControlsProfile,
        manager: InputControlsManager,
        packSynthMap: Map<String, String>,
    ): Boolean {
        if (profile.elements.isNotEmpty() || packSynthMap.isEmpty()) return false
        val keys = packSynthMap.values.distinct()
        val w = context.resources.displayMetrics.widthPixels.toFloat()
        val h = context.resources.displayMetrics.heightPixels.toFloat()
        val elements = buildList {
            if (keys.any { it in ARROWS }) add(ControlElement(ControlElement.Type.D_PAD, 0.15f * w, 0.7f * h))
            keys.filter { it !in ARROWS }.forEachIndexed { i, _ ->
                add(ControlElement(ControlElement.Type.BUTTON, (0.9f - (i % 3) * 0.1f) * w, (0.8f - (i / 3) * 0.15f) * h))
            }
        }
        profile.setElements(elements)
        profile.save()
        return true
    }
}
