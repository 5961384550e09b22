package app.jalmetra.utils

import com.caltania.container.Container

import java.io.File

import timber.log.Timber

/**
 * The one-time steps that run in a game's Wine prefix before it starts ([PreInstallStep]): each
 * step that applies builds its command, runs it once, and its marker in the game's folder keeps
 * it from running again.
 */
object PreInstallSteps {
    // The .NET 4.0 installer goes first: the framework step waits for it.
    private val steps: List<PreInstallStep> = listOf(DotNetFramework40Step, DotNetFrameworkStep, KnownInstallScriptStep)

    /** The game's install folder: drive A of its container; null when the container has none. */
    fun getGameDir(container: Container): File? = ContainerUtils.getADrivePath(container.drives)?.let(::File)

    /**
     * Runs, in order, each step that applies to the game [appId] of [container]: [run] gets the
     * step and its Windows command, between the step's own before and after work. A step with no
     * command to run is left for a later launch. Returns the steps that ran.
     */
    fun runPending(container: Container, appId: String, run: (PreInstallStep, String) -> Unit): List<PreInstallStep> {
        val gameDir = getGameDir(container) ?: return emptyList()
        val source = ContainerUtils.extractGameSourceFromContainerId(appId)
        return steps.filter { step ->
            if (!step.appliesTo(container, source, gameDir.path)) return@filter false
            val command = step.buildCommand(container, appId, source, gameDir, gameDir.path) ?: return@filter false
            Timber.i("Pre-install step %s for %s: %s", step.marker, appId, command)
            step.beforeRun(container)
            try {
                run(step, command)
            } finally {
                step.afterRun(container)
            }
            MarkerUtils.addMarker(gameDir.path, step.marker)
            true
        }
    }
}
