package app.jalmetra.utils

import android.content.Context
import com.caltania.container.Container
import com.caltania.xenvironment.components.BionicProgramLauncherComponent
import timber.log.Timber

/** Runs the post-session code cache compile for [container], logging any failure. Internal to FexCodeCaches. */
internal suspend fun fexCodeCachesAfterSessionCompile(context: Context, container: Container, launcher: BionicProgramLauncherComponent?) { try { FexCodeCaches.compileAfterSession(context, container, launcher) } catch (e: Exception) { Timber.tag("FexCodeCache").w(e, "Code cache compile for ${container.id} failed") } }
