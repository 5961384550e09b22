package app.jalmetra.inputcontrols

import android.content.Context
import com.caltania.container.Container
import com.caltania.inputcontrols.Binding
import com.caltania.inputcontrols.BindingCombo
import com.caltania.inputcontrols.ControlElement
import com.caltania.inputcontrols.ControlsProfile
import com.caltania.inputcontrols.InputControlsManager
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * The controls profile library and what a container uses. Each container has a profile of its own
 * (source key `container:<id>`); applying a library profile copies its chosen sections into it,
 * keeps the others, and records in the container which profile each section came from. Built-in
 * profiles (source key `builtin:…`) are made the first time the library is read; the user's own
 * have no source key.
 */
object ControlProfileService {
    const val PHYSICAL_BINDINGS = "physicalBindings"
    const val RADIAL_MENUS = "radialMenus"
    private const val APPLIED_EXTRA = "controlsAppliedSources"

    private class BuiltIn(val key: String, val name: String, val elements: () -> List<ControlElement>)

    private fun element(type: ControlElement.Type, x: Float, y: Float, text: String = "", vararg slots: Binding) =
        ControlElement(type, x, y).apply {
            setText(text)
            slots.forEachIndexed { i, b -> setBindingAt(i, BindingCombo(b)) }
        }

    private val BUILT_INS = listOf(
        BuiltIn("builtin:gamepad", "Virtual gamepad") {
            listOf(
                element(ControlElement.Type.D_PAD, 160f, 560f, "", Binding.KEY_UP, Binding.KEY_RIGHT, Binding.KEY_DOWN, Binding.KEY_LEFT),
                element(ControlElement.Type.STICK, 1100f, 560f),
                element(ControlElement.Type.BUTTON, 1160f, 360f, "A"),
                element(ControlElement.Type.BUTTON, 1060f, 300f, "B"),
            )
        },
        BuiltIn("builtin:touchpad", "Touchpad") {
            listOf(element(ControlElement.Type.TRACKPAD, 640f, 360f), element(ControlElement.Type.RANGE_BUTTON, 640f, 80f))
        },
    )

    private fun key(profile: ControlsProfile) = profile.sourceKey.ifEmpty { profile.id.toString() }

    /** The container's own profile, made empty the first time. */
    fun current(container: Container, manager: InputControlsManager): ControlsProfile {
        val key = "container:${container.id}"
        return manager.profiles.firstOrNull { it.sourceKey == key }
            ?: manager.createProfile("Controls of ${container.id}").also {
                it.sourceKey = key
                it.save()
            }
    }

    /** The library: the built-ins, then the user's profiles, each by id. */
    fun library(manager: InputControlsManager): List<ControlsProfile> {
        val saved = manager.profiles
        for (b in BUILT_INS) {
            if (saved.none { it.sourceKey == b.key }) {
                manager.createProfile(b.name).apply {
                    sourceKey = b.key
                    setElements(b.elements())
                    save()
                }
            }
        }
        val all = manager.profiles.filterNot { it.sourceKey.startsWith("container:") }
        return all.filter { it.sourceKey.startsWith("builtin:") } + all.filterNot { it.sourceKey.startsWith("builtin:") }
    }

    /** Which library profile each section of the container's profile came from. */
    fun appliedSources(container: Container): Map<ControlProfileSection, String> {
        val data = runCatching { JSONObject(container.getExtra(APPLIED_EXTRA, "{}")) }.getOrDefault(JSONObject())
        return ControlProfileSection.entries.mapNotNull { s -> data.optString(s.name).takeIf { it.isNotEmpty() }?.let { s to it } }.toMap()
    }

    private fun copy(from: ControlsProfile, to: ControlsProfile, section: ControlProfileSection) {
        when (section) {
            ControlProfileSection.ON_SCREEN -> to.setElements(from.elements.map { ControlElement.fromJSON(it.toJSON()) })
            ControlProfileSection.PHYSICAL -> {
                to.leftStickDeadzone = from.leftStickDeadzone
                to.leftStickSensitivity = from.leftStickSensitivity
                to.leftStickDeadzoneMode = from.leftStickDeadzoneMode
                to.leftStickDigitalMode = from.leftStickDigitalMode
                to.rightStickDeadzone = from.rightStickDeadzone
                to.rightStickSensitivity = from.rightStickSensitivity
                to.rightStickDeadzoneMode = from.rightStickDeadzoneMode
                to.rightStickDigitalMode = from.rightStickDigitalMode
                to.setList(PHYSICAL_BINDINGS, from.getList(PHYSICAL_BINDINGS))
            }
            ControlProfileSection.RADIAL -> to.setList(RADIAL_MENUS, from.getList(RADIAL_MENUS))
        }
    }

    /** Copies [sections] of [source] into the container's profile, keeping its other sections; returns that profile. */
    fun applyProfile(context: Context, container: Container, manager: InputControlsManager, source: ControlsProfile, sections: Set<ControlProfileSection>): ControlsProfile {
        val current = current(container, manager)
        sections.forEach { copy(source, current, it) }
        current.save()
        val applied = JSONObject(appliedSources(container).mapKeys { it.key.name })
        sections.forEach { applied.put(it.name, key(source)) }
        container.putExtra(APPLIED_EXTRA, applied.toString())
        container.saveData()
        return current
    }

    /** Applies every section of [profile]. */
    fun apply(context: Context, container: Container, manager: InputControlsManager, profile: ControlsProfile): ControlsProfile =
        applyProfile(context, container, manager, profile, ControlProfileSection.entries.toSet())

    /**
     * Makes a profile named [displayName], holding [sections] of the container's profile when
     * [fromCurrent] (else empty), and applies it.
     */
    fun createAndApply(
        context: Context,
        container: Container,
        manager: InputControlsManager,
        displayName: String,
        sections: Set<ControlProfileSection>,
        fromCurrent: Boolean,
    ): ControlsProfile {
        val created = manager.createProfile(displayName)
        if (fromCurrent) {
            val current = current(container, manager)
            sections.forEach { copy(current, created, it) }
        }
        created.save()
        return applyProfile(context, container, manager, created, sections)
    }

    /** The profile's file for sharing: its JSON, gzipped. */
    fun export(profile: ControlsProfile): ByteArray {
        val bytes = ByteArrayOutputStream()
        GZIPOutputStream(bytes).use { it.write(profile.toJSON().put("sourceKey", "").toString().toByteArray()) }
        return bytes.toByteArray()
    }

    /** A shared profile file (gzipped or plain JSON) read back, or null when it holds no profile. */
    fun parseImport(bytes: ByteArray): JSONObject? = runCatching {
        val text = if (bytes.size > 2 && bytes[0] == 0x1f.toByte() && bytes[1] == 0x8b.toByte()) {
            GZIPInputStream(bytes.inputStream()).use { it.readBytes() }.decodeToString()
        } else {
            bytes.decodeToString()
        }
        JSONObject(text).takeIf { it.has("name") && (it.has("elements") || it.has("leftStickDeadzone")) }
    }.getOrNull()

    /** Adds an imported profile to the library as the user's own. */
    fun import(manager: InputControlsManager, data: JSONObject): ControlsProfile =
        manager.importProfile(JSONObject(data.toString()).put("sourceKey", ""))
}
