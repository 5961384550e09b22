package app.jalmetra.inputcontrols

import org.json.JSONObject

/**
 * What a controls profile holds, read from its JSON (a stored profile's or an imported file's):
 * its [name], the [sections] it has, its on-screen elements' types, its stick tuning, physical
 * button bindings (button to binding) and radial menus (name to slot bindings).
 */
class ControlProfilePreview(
    val name: String,
    val sections: Set<ControlProfileSection>,
    val elementTypes: List<String>,
    val stickTuning: List<Pair<String, String>>,
    val physicalBindings: List<Pair<String, String>>,
    val radialMenus: List<Pair<String, List<String>>>,
) {
    companion object {
        fun of(data: JSONObject): ControlProfilePreview {
            val elements = data.optJSONArray("elements")
            val types = (0 until (elements?.length() ?: 0)).mapNotNull { elements?.optJSONObject(it)?.optString("type") }
            val lists = data.optJSONObject("lists")
            val physical = lists?.optJSONArray(ControlProfileService.PHYSICAL_BINDINGS)
            val radial = lists?.optJSONArray(ControlProfileService.RADIAL_MENUS)
            val bindings = (0 until (physical?.length() ?: 0)).mapNotNull { i ->
                physical?.optJSONObject(i)?.let { it.optString("button") to it.optString("binding") }
            }
            val menus = (0 until (radial?.length() ?: 0)).mapNotNull { i ->
                radial?.optJSONObject(i)?.let { m ->
                    val slots = m.optJSONArray("slots")
                    m.optString("name") to (0 until (slots?.length() ?: 0)).map { slots!!.optString(it) }
                }
            }
            val tuning = listOf("left", "right").map { side ->
                val dz = data.optDouble("${side}StickDeadzone", 0.15)
                val sens = data.optDouble("${side}StickSensitivity", 1.0)
                "${side.replaceFirstChar { it.uppercase() }} stick" to "deadzone ${(dz * 100).toInt()}%, sensitivity ${"%.2f".format(sens)}×"
            }
            val sections = linkedSetOf<ControlProfileSection>()
            if (types.isNotEmpty()) sections += ControlProfileSection.ON_SCREEN
            sections += ControlProfileSection.PHYSICAL
            if (menus.isNotEmpty()) sections += ControlProfileSection.RADIAL
            return ControlProfilePreview(data.optString("name"), sections, types, tuning, bindings, menus)
        }
    }
}
