/*
 * Asks BestConfigService which manifest installs a run's config still lacks, keyed by match type
 * and the run device's GPU, and returns the entry names.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import app.jalmetra.api.CommunityConfigRun
import app.jalmetra.utils.BestConfigService

internal suspend fun resolveManifestNames(
    context: Context,
    configRun: CommunityConfigRun,
    matchType: String,
): List<String> {
    return BestConfigService
        .resolveMissingManifestInstallRequests(
            context,
            configRun.config,
            matchType,
            configRun.device.gpu,
            true,
        )
        .map { it.entry.name }
        .distinct()
}
