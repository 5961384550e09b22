package app.jalmetra.mods

import java.io.File

/**
 * Reconciles the deployment journals stored under [ownershipRoot].
 *
 * @param ownershipRoot Directory holding the ownership data.
 * @return The reconciled journal entries.
 */
internal fun reconcileJournals(ownershipRoot: File): List<ModDeploymentJournal> =
    ModDeploymentJournalStore.reconcile(ownershipRoot)
