package app.jalmetra.ui.screen.support

import android.content.Context

import app.jalmetra.api.SuggestionConfigKeys
import app.jalmetra.api.SupportSuggestion

import com.caltania.container.Container
import com.caltania.container.ContainerData
import com.caltania.core.envvars.EnvVars

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import timber.log.Timber

/**
 * Applies a list of settings edits (a support suggestion's, or the tuning code's) to a container:
 * the edits are worked out on the settings as [ContainerData] holds them, then the changed
 * settings are written to the container and saved once.
 */
object SupportSuggestionApplier {

    /**
     * One edit. [key] is a setting ("dxwrapper"), one entry of a key=value setting
     * ("graphicsDriverConfig.presentMode"), or "envVars" with the variable's [name].
     * A null [value] removes the entry or the variable.
     */
    data class Edit(val key: String, val name: String?, val value: String?)

    /** How [applyEdits] ended. */
    sealed class Result {
        /** Every edit was written and the container saved. */
        data object Done : Result()

        /** Nothing was written: an edit names no setting that can be changed, or saving failed. */
        data class Failed(val reason: String) : Result()
    }

    /**
     * Applies [edits] in order, starting from [data], to [container]. [onProgress] hears the
     * share done and the setting being edited; [onDone] runs once the container is saved.
     * [source] says who asked, for the log.
     */
    suspend fun applyEdits(
        context: Context,
        container: Container,
        data: ContainerData,
        edits: List<Edit>,
        onProgress: (Float, String) -> Unit,
        onDone: () -> Unit,
        source: String,
    ): Result = withContext(Dispatchers.IO) {
        // The new text of each setting that an edit touches, in the order first touched.
        val changed = LinkedHashMap<String, String>()
        fun current(setting: String) = changed[setting] ?: SuggestionConfigKeys.configValueOf(data, setting).orEmpty()
        for ((index, edit) in edits.withIndex()) {
            val setting = edit.key.substringBefore('.')
            if (setting !in SuggestionConfigKeys.APPLICABLE_CONFIG_KEYS) {
                return@withContext Result.Failed("${edit.key} can't be changed")
            }
            changed[setting] = when {
                setting == "envVars" -> {
                    val name = edit.name?.takeIf { it.isNotBlank() }
                        ?: return@withContext Result.Failed("envVars edit without a variable name")
                    EnvVars(current(setting)).apply {
                        if (edit.value == null) remove(name) else put(name, edit.value)
                    }.toString()
                }
                edit.key.contains('.') -> {
                    if (setting !in SupportSuggestion.KV_PARENTS) {
                        return@withContext Result.Failed("${edit.key} names no entry of a key=value setting")
                    }
                    withEntry(current(setting), edit.key.substringAfter('.'), edit.value)
                }
                else -> edit.value.orEmpty()
            }
            onProgress((index + 1f) / edits.size, edit.key)
        }
        try {
            for ((setting, value) in changed) {
                when (setting) {
                    "dxwrapper" -> container.setDXWrapper(value)
                    "dxwrapperConfig" -> container.setDXWrapperConfig(value)
                    "graphicsDriverConfig" -> container.setGraphicsDriverConfig(value)
                    "envVars" -> container.setEnvVars(value)
                }
            }
            container.saveData()
        } catch (e: Exception) {
            Timber.tag("SupportSuggestion").e(e, "Saving the $source edits of ${container.id} failed")
            return@withContext Result.Failed(e.message ?: e.toString())
        }
        Timber.tag("SupportSuggestion").i("Applied ${edits.size} $source edits to ${container.id}: ${changed.keys}")
        onDone()
        Result.Done
    }

    // A "key=value,key2=value2" set with [entry] set to [value] (in its place, or added at the
    // end), or removed when [value] is null.
    private fun withEntry(text: String, entry: String, value: String?): String {
        val entries = text.split(',').filter { it.isNotBlank() }.toMutableList()
        val at = entries.indexOfFirst { it.substringBefore('=').trim() == entry }
        when {
            value == null -> entries.removeAll { it.substringBefore('=').trim() == entry }
            at >= 0 -> entries[at] = "$entry=$value"
            else -> entries += "$entry=$value"
        }
        return entries.joinToString(",")
    }
}
