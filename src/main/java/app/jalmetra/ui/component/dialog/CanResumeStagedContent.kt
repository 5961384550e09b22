package app.jalmetra.ui.component.dialog

import android.content.Context
import app.jalmetra.data.ModInstall
import app.jalmetra.mods.NexusModManager

/**
 * True when a retry of [install] can resume from its staged local content, as reported by
 * [NexusModManager.hasCompletePendingLocalContent].
 */
fun canResumeStagedContent(context: Context, install: ModInstall): Boolean =
    NexusModManager.hasCompletePendingLocalContent(context, install)
