/*
 * Loads, as one pair, an install's stored recipes and its configuration draft from the app's cache
 * folder.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context

import app.jalmetra.data.ModInstall
import app.jalmetra.db.dao.ModDao
import app.jalmetra.mods.ModConfigurationDraftStore
import app.jalmetra.mods.NexusModManager

/**
 * Recipes come from the DAO by installId, while the draft's folder comes from install.appId.
 */
internal suspend fun loadRecipes(
        dao: ModDao,
        install: ModInstall,
        context: Context,
    ) =
        dao.getRecipesForInstall(install.installId) to
            ModConfigurationDraftStore.read(NexusModManager.cacheRoot(context, install.appId), install)
