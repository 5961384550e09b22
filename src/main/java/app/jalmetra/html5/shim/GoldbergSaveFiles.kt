package app.jalmetra.html5.shim

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

import org.json.JSONObject

/**
 * Writes the save files of the Steam emulator's format (GSE): `achievements.json` and the
 * 4-byte `stats/<name>` files, each through a temporary file renamed into place.
 */
object GoldbergSaveFiles {
    fun writeAchievementsJsonAtomic(dir: File, unlocked: Map<String, Boolean>, times: Map<String, Long>) {
        val json = JSONObject()
        for ((name, earned) in unlocked) {
            json.put(name, JSONObject().put("earned", earned).put("earned_time", times[name] ?: 0L))
        }
        writeAtomic(File(dir, "achievements.json"), json.toString(2).toByteArray(Charsets.UTF_8))
    }

    /** A stat as a little-endian int32, or float32 for the float kinds ("float", "avgrate"). */
    fun writeStatFileAtomic(dir: File, name: String, value: Number, type: String) {
        val buf = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
        if (type == "float" || type == "avgrate") buf.putFloat(value.toFloat()) else buf.putInt(value.toInt())
        writeAtomic(File(File(dir, "stats"), name), buf.array())
    }

    private fun writeAtomic(file: File, bytes: ByteArray) {
        file.parentFile?.mkdirs()
        val tmp = File(file.path + ".tmp")
        tmp.writeBytes(bytes)
        if (!tmp.renameTo(file)) {
            tmp.delete()
            throw java.io.IOException("could not write $file")
        }
    }
}

/** The stat kinds of each game ("int", "float", "avgrate"), kept for loads that can't ask Steam. */
object Html5StatTypeCache {
    private fun file(context: android.content.Context, appId: Int) = File(context.filesDir, "html5/stat-types/$appId.json")

    fun read(context: android.content.Context, appId: Int): Map<String, String> = runCatching {
        val json = JSONObject(file(context, appId).readText())
        json.keys().asSequence().associateWith { json.getString(it) }
    }.getOrDefault(emptyMap())

    fun write(context: android.content.Context, appId: Int, types: Map<String, String>) {
        file(context, appId).apply { parentFile?.mkdirs() }.writeText(JSONObject(types).toString())
    }
}
