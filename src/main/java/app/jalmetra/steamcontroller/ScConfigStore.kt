package app.jalmetra.steamcontroller

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.io.File

/**
 * A game's controller configs, kept under `files/sc_configs/<storeKey>/`: `registry.json` lists
 * them and names the active one, and each config is `<id>.json` in the export format
 * ([ScConfigExport]), so exporting a config is handing out its file. An AUTHORED config's payload
 * is an [ScEditableConfig] in JSON, a VDF config's payload the imported VDF text; the overlay is the
 * config's menu label overrides.
 */
object ScConfigStore {
    const val FORMAT = "gnsc"
    private const val REGISTRY = "registry.json"

    private val json = Json { ignoreUnknownKeys = true }

    private fun dir(context: Context, storeKey: String) = File(context.filesDir, "sc_configs/$storeKey")

    private fun read(file: File): String? = if (file.isFile) file.readText() else null

    private fun write(file: File, text: String) {
        file.parentFile?.mkdirs()
        file.writeText(text)
    }

    @Synchronized
    fun registry(context: Context, storeKey: String): ScConfigRegistry =
        read(File(dir(context, storeKey), REGISTRY))?.let { runCatching { json.decodeFromString<ScConfigRegistry>(it) }.getOrNull() }
            ?: ScConfigRegistry()

    private fun saveRegistry(context: Context, storeKey: String, registry: ScConfigRegistry) =
        write(File(dir(context, storeKey), REGISTRY), json.encodeToString(registry))

    private fun entry(context: Context, storeKey: String, id: String): ScConfigExport? =
        read(File(dir(context, storeKey), "$id.json"))?.let { parseExport(it) }

    /** The stored config [id] (the active one when null) as the editor edits it; a VDF or missing config gives the default. */
    fun load(context: Context, storeKey: String, id: String? = null): ScEditableConfig {
        val entry = (id ?: registry(context, storeKey).active()?.id)?.let { entry(context, storeKey, it) }
        if (entry == null || entry.kind != ScConfigKind.AUTHORED) return ScEditableConfig()
        return runCatching { json.decodeFromString<ScEditableConfig>(entry.payload) }.getOrDefault(ScEditableConfig())
    }

    /**
     * Saves [config] as the active config. With no active config, or a VDF one (which the editor
     * cannot change), it becomes a new AUTHORED config named [name] and the active one.
     */
    @Synchronized
    fun save(context: Context, storeKey: String, config: ScEditableConfig, name: String = "My config") {
        var registry = registry(context, storeKey)
        var active = registry.active()
        if (active == null || active.kind != ScConfigKind.AUTHORED) {
            active = ScConfigEntry(registry.nextId(), name, ScConfigKind.AUTHORED)
            registry = registry.copy(configs = registry.configs + active)
        }
        val old = entry(context, storeKey, active.id)
        val export = ScConfigExport(FORMAT, name = active.name, kind = ScConfigKind.AUTHORED, payload = json.encodeToString(config), overlay = old?.overlay)
        write(File(dir(context, storeKey), "${active.id}.json"), json.encodeToString(export))
        saveRegistry(context, storeKey, registry.copy(activeId = active.id))
    }

    /** The menu label overrides of config [id] (the active one when null). */
    fun labels(context: Context, storeKey: String, id: String? = null): List<MenuLabelOverride> {
        val overlay = (id ?: registry(context, storeKey).active()?.id)?.let { entry(context, storeKey, it) }?.overlay ?: return emptyList()
        return runCatching { json.decodeFromString<List<MenuLabelOverride>>(overlay) }.getOrDefault(emptyList())
    }

    /** Replaces the active config's menu label overrides; with no active config, nothing is saved. */
    @Synchronized
    fun saveLabels(context: Context, storeKey: String, labels: List<MenuLabelOverride>) {
        val id = registry(context, storeKey).active()?.id ?: return
        val old = entry(context, storeKey, id) ?: return
        val export = ScConfigExport(FORMAT, name = old.name, kind = old.kind, payload = old.payload, overlay = json.encodeToString(labels))
        write(File(dir(context, storeKey), "$id.json"), json.encodeToString(export))
    }

    @Synchronized
    fun setActive(context: Context, storeKey: String, id: String) {
        val registry = registry(context, storeKey)
        if (registry.configs.any { it.id == id }) saveRegistry(context, storeKey, registry.copy(activeId = id))
    }

    @Synchronized
    fun rename(context: Context, storeKey: String, id: String, name: String) {
        val registry = registry(context, storeKey)
        saveRegistry(context, storeKey, registry.copy(configs = registry.configs.map { if (it.id == id) it.copy(name = name) else it }))
        val old = entry(context, storeKey, id) ?: return
        write(File(dir(context, storeKey), "$id.json"), json.encodeToString(ScConfigExport(FORMAT, name = name, kind = old.kind, payload = old.payload, overlay = old.overlay)))
    }

    @Synchronized
    fun delete(context: Context, storeKey: String, id: String) {
        val registry = registry(context, storeKey)
        File(dir(context, storeKey), "$id.json").delete()
        val rest = registry.configs.filter { it.id != id }
        saveRegistry(context, storeKey, ScConfigRegistry(if (registry.activeId == id) rest.firstOrNull()?.id.orEmpty() else registry.activeId, rest))
    }

    /** Config [id] in the export format, or null when there is no such config. */
    fun exportConfig(context: Context, storeKey: String, id: String): String? =
        entry(context, storeKey, id)?.let { json.encodeToString(it) }

    /** [text] read as an export of this format, or null when it is not one. */
    fun parseExport(text: String): ScConfigExport? =
        runCatching { json.decodeFromString<ScConfigExport>(text) }.getOrNull()?.takeIf { it.format == FORMAT }

    /** Why [text] cannot be imported, or null when it can. */
    fun validate(text: String): String? {
        val export = try {
            json.decodeFromString<ScConfigExport>(text)
        } catch (e: SerializationException) {
            return "Not a controller config file"
        } catch (e: IllegalArgumentException) {
            return "Not a controller config file"
        }
        if (export.format != FORMAT) return "Unsupported config format \"${export.format}\""
        return when (export.kind) {
            ScConfigKind.AUTHORED ->
                if (runCatching { json.decodeFromString<ScEditableConfig>(export.payload) }.isFailure) "The config's bindings could not be read" else null
            ScConfigKind.VDF -> if (parseVdf(export.payload) == null) "The config's VDF text could not be read" else null
        }
    }

    private fun add(context: Context, storeKey: String, name: String, kind: ScConfigKind, payload: String, overlay: String?): String = synchronized(this) {
        val registry = registry(context, storeKey)
        val id = registry.nextId()
        write(File(dir(context, storeKey), "$id.json"), json.encodeToString(ScConfigExport(FORMAT, name = name, kind = kind, payload = payload, overlay = overlay)))
        saveRegistry(context, storeKey, ScConfigRegistry(registry.activeId.ifEmpty { id }, registry.configs + ScConfigEntry(id, name, kind)))
        id
    }

    /** Adds [export] as a new config named [name]; returns its id. */
    suspend fun importExport(context: Context, storeKey: String, export: ScConfigExport, name: String): String =
        withContext(Dispatchers.IO) { add(context, storeKey, name, export.kind, export.payload, export.overlay) }

    /** Adds VDF [text] as a new config named [name]; returns its id, or null when [text] is not VDF. */
    suspend fun importVdfConfig(context: Context, storeKey: String, text: String, name: String): String? =
        if (parseVdf(text) == null) null else withContext(Dispatchers.IO) { add(context, storeKey, name, ScConfigKind.VDF, text, null) }

    /**
     * Reads VDF (Valve's KeyValues text: quoted or bare keys, each followed by a quoted value or a
     * `{ }` block, with `//` comments) into nested maps; null when [text] is not VDF or holds nothing.
     */
    fun parseVdf(text: String): Map<String, Any>? {
        val tokens = Regex("\"((?:[^\"\\\\]|\\\\.)*)\"|([{}])|//[^\n]*|([^\\s{}\"]+)").findAll(text)
            .filterNot { it.value.startsWith("//") }.toList()
        var pos = 0
        fun block(nested: Boolean): Map<String, Any>? {
            val map = LinkedHashMap<String, Any>()
            while (pos < tokens.size) {
                val t = tokens[pos++]
                if (t.value == "}") return if (nested) map else null
                if (t.value == "{") return null
                val key = t.groups[1]?.value ?: t.value
                if (pos >= tokens.size) return null
                val v = tokens[pos++]
                map[key] = when (v.value) {
                    "{" -> block(true) ?: return null
                    "}" -> return null
                    else -> v.groups[1]?.value ?: v.value
                }
            }
            return if (nested) null else map
        }
        return block(false)?.takeIf { it.isNotEmpty() }
    }
}
