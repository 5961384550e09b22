package app.jalmetra.utils

import app.jalmetra.data.DepotInfo
import app.jalmetra.data.GameSource
import app.jalmetra.data.SteamApp
import app.jalmetra.service.SteamService
import com.caltania.container.Container
import java.io.File
import timber.log.Timber

/**
 * Activates the wine components matching the redistributables that Steam's
 * shared redistributable app installs for a game, plus the components named
 * by the redist installers the game's install scripts run.
 */
object SteamRedistDepots {
    /**
     * Wine components to which the shared Steam redist depots are mapped.
     */
    private val DEPOT_COMPONENTS: Map<Int, Set<String>> = mapOf(
        228981 to setOf("vcrun2005"),
        228982 to setOf("vcrun2008"),
        228983 to setOf("vcrun2010"),
        228984 to setOf("vcrun2012"),
        228985 to setOf("vcrun2013"),
        228986 to setOf("vcrun2022"),
        228987 to setOf("vcrun2022"),
        228988 to setOf("vcrun2022"),
        228989 to setOf("vcrun2022"),
        228990 to setOf("direct3d", "xaudio"),
    )

    /**
     * Components for the shared-install depots that come from the Steam
     * redistributable app (228980).
     */
    fun componentsForDepots(depots: Collection<DepotInfo>): Set<String> =
        depots
            .filter { it.depotFromApp == 228980 && it.sharedInstall }
            .fold(linkedSetOf<String>()) { acc, depot ->
                acc.apply { addAll(DEPOT_COMPONENTS[depot.depotId].orEmpty()) }
            }

    /**
     * Empty when no app info is known for appId.
     */
    fun componentsForApp(appId: Int): Set<String> =
        SteamService.getAppInfoOf(appId)?.let { componentsForDepots(it.depots.values) }.orEmpty()

    /** Appends only the missing components, so existing entries and their values remain intact. */
    fun mergeComponents(
        winComponents: String,
        required: Set<String>,
    ): String {
        // Only keys are compared, so an existing entry like vcrun2010=0 counts as present and is
        // never switched on.
        val existing =
            winComponents
                .split(",")
                .filter { it.isNotBlank() }
                .map { it.substringBefore("=") }
                .toHashSet()
        // required is a set, so no component is appended twice.
        val missing =
            required
                .filter { it !in existing }
        return if (missing.isEmpty()) {
            // The input is returned unchanged, so applyForLaunch can detect no change by equality
            // and skip saving.
            winComponents
        } else {
            (winComponents.split(",").filter { it.isNotBlank() } + missing.map { "$it=1" }).joinToString(",")
        }
    }

    /**
     * Components named by the redist installers that a game's install
     * scripts run; empty when the game directory is missing.
     */
    internal fun scriptComponents(
        gameDir: File?,
        steps: String?,
    ): Set<String> =
        when {
            // A path that exists but is a plain file also yields no components.
            gameDir == null || !gameDir.isDirectory -> emptySet()
            else -> RedistInstallerExtractor.familiesOf(RedistInstallerExtractor.scriptStepInstallers(gameDir, steps))
        }

    /**
     * Updates the wincomponents value of a launching Steam container from
     * the depot mapping and the game's install scripts, saving the container
     * only when something was added.
     */
    fun applyForLaunch(
        container: Container,
        appId: String,
    ) {
        // Failures are logged, not rethrown to the caller.
        try {
            // Containers from other game sources are left untouched.
            if (ContainerUtils.extractGameSourceFromContainerId(appId) != GameSource.STEAM) return
            val gameId = ContainerUtils.extractGameIdFromContainerId(appId)
            // A script read failure is logged and counted as no script components, so depot
            // components still apply.
            val scriptRequired =
                try {
                    scriptComponents(PreInstallSteps.getGameDir(container), SteamService.getAppInfoOf(gameId)?.installScript)
                } catch (e: Exception) {
                    Timber.w(e, "Failed to read redist installers named by install scripts for $appId")
                    emptySet()
                }
            // Union of both sources; order follows depots first.
            val required = componentsForApp(gameId) + scriptRequired
            if (required.isEmpty()) return
            val current = container.winComponents.orEmpty()
            val updated = mergeComponents(current, required)
            if (updated == current) return
            Timber.i("Steam shared depots and install scripts for $appId enable wincomponents: $updated")
            container.winComponents = updated
            container.saveData()
        } catch (e: Exception) {
            Timber.e(e, "Failed to merge Steam redist depot components for $appId")
        }
    }
}
