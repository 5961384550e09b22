package app.jalmetra.utils

import app.jalmetra.data.GameSource
import app.jalmetra.service.epic.EpicInstallState
import app.jalmetra.service.gog.GOGManifestUtils
import com.caltania.container.Container
import com.caltania.core.envvars.EnvVars
import java.io.File
import timber.log.Timber

/**
 * Merges store-provided redistributable metadata ([RedistPlan]) into a container's
 * `winComponents`, env vars and extras at launch time. Steam's dependencies are handled
 * separately by [SteamRedistDepots].
 */
object RedistComponents {

    /**
     * Returns the per-app `winComponents` with the components of [Container.REDIST_WINCOMPONENTS]
     * that are set to `0` removed. Other component keys (e.g. steamgreenworks=0) are left untouched.
     * Pure string transform.
     */
    fun withoutExternalRedistOff(wincomponents: String): String =
        wincomponents.split(",")
            .filterNot {
                // A token without "=" yields an empty value here, so it is never treated as off.
                // Only keys in the redist set whose value is exactly "0" are dropped; others keep
                // their order.
                it.substringBefore("=").trim() in Container.REDIST_WINCOMPONENTS &&
                    it.substringAfter("=", "").trim() == "0"
            }
            .joinToString(",")

    /**
     * Applies redistributable metadata for [appId]. Steam is delegated to [SteamRedistDepots];
     * for other sources, failures are logged rather than thrown.
     *
     * @param container The per-app container about to launch (mutated in place if changed).
     * @param appId The container's app id.
     */
    fun applyForLaunch(container: Container, appId: String) {
        val source = ContainerUtils.extractGameSourceFromContainerId(appId)
        // Steam returns before the try block, so its exceptions are not caught and logged here.
        if (source == GameSource.STEAM) {
            SteamRedistDepots.applyForLaunch(container, appId)
            return
        }

        try {
            // A missing or non-directory game dir leaves the container untouched and unsaved.
            val gameDir = PreInstallSteps.getGameDir(container) ?: return
            if (!gameDir.isDirectory) return

            val plan = planFor(source, gameDir) ?: return
            if (plan.unmapped.isNotEmpty()) {
                Timber.i("Redist dependencies for $appId without a wincomponent: ${plan.unmapped.joinToString()}")
            }

            var changed = false

            // OpenAL is not merged as a wincomponent; its DLL override is merged into
            // WINEDLLOVERRIDES instead.
            if ("openal" in plan.components) {
                // The env string is parsed, merged and written back only when the override
                // actually changes, so repeat launches don't save.
                val envVars = EnvVars(container.envVars)
                val existing = envVars.get("WINEDLLOVERRIDES")
                val merged = OpenALRedist.mergeDllOverride(existing)
                if (merged != existing) {
                    envVars.put("WINEDLLOVERRIDES", merged)
                    container.envVars = envVars.toString()
                    changed = true
                }
            }

            // Component families derived from the plan's installers are merged alongside the
            // plan's own components.
            val installerFamilies = try {
                // A failure here drops only the installer-derived families; the plan's own
                // components still merge below.
                RedistInstallerExtractor.familiesOf(
                    RedistInstallerExtractor.expandInstallers(plan.installers),
                )
            } catch (e: Exception) {
                Timber.w(e, "Failed to read redist installer versions for $appId")
                emptySet()
            }

            val existing = container.winComponents ?: ""
            val merged = SteamRedistDepots.mergeComponents(
                existing,
                (plan.components - "openal") + installerFamilies,
            )
            if (merged != existing) {
                container.winComponents = merged
                changed = true
            }

            val installersExtra = plan.installersExtra()
            // The comparison avoids a save on every launch when the installer list is unchanged.
            if (container.getExtra("redist_installers") != installersExtra) {
                container.putExtra("redist_installers", installersExtra)
                changed = true
            }

            // One save covers env vars, components and the extra, and happens only if one of them
            // changed.
            if (changed) {
                Timber.i(
                    "Redist metadata for $appId enables wincomponents: $merged, " +
                        "installers: ${plan.installers.size}",
                )
                container.saveData()
            }
        } catch (e: Exception) {
            // Everything is logged rather than thrown so a metadata problem never blocks the
            // launch.
            Timber.e(e, "Failed to merge redist components for $appId")
        }
    }

    /**
     * Builds the [RedistPlan] for a game whose install lives at [gameDir], dispatching on its
     * store. Returns null for other sources. When the store plan lists no installers, falls back
     * to the Unreal redistributables found in the game's folder. Never touches the container.
     */
    fun planFor(source: GameSource, gameDir: File): RedistPlan? {
        val plan = when (source) {
            GameSource.GOG -> gogPlan(gameDir)
            GameSource.EPIC -> epicPlan(gameDir)
            GameSource.CUSTOM_GAME -> CustomGameRedist.resolve(gameDir)
            else -> return null
        }
        // Store-listed installers win; the Unreal layout is consulted only when the store lists
        // none.
        if (plan.installers.isNotEmpty()) return plan

        // No store installers: infer the dependencies from the Unreal folder layout.
        val unrealInstallers = RedistInstallerExtractor.unrealLayoutInstallers(gameDir)
        if (unrealInstallers.isEmpty()) return plan
        Timber.i("No store redist metadata, using Unreal redistributables: $unrealInstallers")
        // copy keeps the store's components and unmapped tokens and replaces only the installers.
        return plan.copy(installers = unrealInstallers)
    }

    private fun gogPlan(gameDir: File): RedistPlan {
        // The fallback runs only when this returns null. An empty manifest list is kept as is and
        // does not trigger the folder scan.
        val dependencies = GOGManifestUtils.readDependencies(gameDir)
            // Without manifest dependencies, infer them from the `_CommonRedist/` subdirectories.
            ?: RedistPaths.child(gameDir, "_CommonRedist")
                ?.listFiles()
                ?.filter { it.isDirectory }
                ?.map { it.name }
            ?: return RedistPlan.EMPTY
        return GogRedistDependencies.plan(gameDir, dependencies)
    }

    private fun epicPlan(gameDir: File): RedistPlan {
        // No readable Epic install state means no prerequisites are known.
        val state = EpicInstallState.read(gameDir.absolutePath) ?: return RedistPlan.EMPTY
        return EpicRedistPrereqs.plan(gameDir, state.prereqIds, state.prereqName, state.prereqPath)
    }
}
