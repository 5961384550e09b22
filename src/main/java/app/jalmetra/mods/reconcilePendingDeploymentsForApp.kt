/*
 * Reconciles pending deployment journals in an app's cache root on the IO dispatcher and returns
 * the store's journal list.
 */
package app.jalmetra.mods

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun reconcilePendingDeploymentsForApp(context: Context, appId: String): List<ModDeploymentJournal> = withContext(Dispatchers.IO) {
    ModDeploymentJournalStore.reconcile(NexusModManager.cacheRoot(context, appId))
}
