/*
 * Persists the dialog's mod configuration as a ModConfigurationDraft under the install's cache
 * root. Every value is captured at construction as a snapshot, so UI changes made after the saver
 * is built do not change what save writes. save first turns each RecipeDraft into a recipe bound
 * to the install's id, maps those to ModConfigurationRecipe, and then writes one draft tagged with
 * the install id and its archive identity.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context

import app.jalmetra.data.ModInstall
import app.jalmetra.mods.ModConfigurationDraft
import app.jalmetra.mods.ModConfigurationDraftStore
import app.jalmetra.mods.ModConfigurationRecipe
import app.jalmetra.mods.NexusModManager

internal class NexusModsDraftSaver(
    private val draftSnapshot: List<RecipeDraft>,
    private val context: Context,
    private val install: ModInstall,
    private val placementChoiceSnapshot: String,
    private val automaticOptionsSnapshot: Map<String, Any?>,
    private val riskyTargetsApprovedSnapshot: Boolean,
    private val fomodSelectionsSnapshot: Map<String, Any?>,
) {
    suspend fun save() {
        // Recipes are built in draft order, so the stored list keeps the order of draftSnapshot,
        // and an empty snapshot writes an empty recipe list.
        val recipes = draftSnapshot.map { draft -> draft.toRecipe(install.installId) }
        ModConfigurationDraftStore.write(
            cacheRoot = NexusModManager.cacheRoot(context, install.appId),
            draft = ModConfigurationDraft(
                containerInstallId = install.installId,
                archiveIdentity = ModConfigurationDraftStore.archiveIdentity(install),
                placementChoice = placementChoiceSnapshot,
                automaticOptions = automaticOptionsSnapshot,
                riskyTargetsApproved = riskyTargetsApprovedSnapshot,
                fomodSelections = fomodSelectionsSnapshot,
                recipes = recipes.map(ModConfigurationRecipe::from),
            ),
        )
    }
}
