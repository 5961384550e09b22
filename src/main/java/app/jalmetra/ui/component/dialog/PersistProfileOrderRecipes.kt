/*
 * Writes the plan's recipes to the DAO, replacing the stored recipes of each listed install in
 * turn.
 */
package app.jalmetra.ui.component.dialog

import app.jalmetra.db.dao.ModDao

internal suspend fun persistProfileOrderRecipes(plan: ProfileOrderPlan, dao: ModDao) {
    for ((installId, recipes) in plan.recipesToPersistByInstallId) {
        dao.replaceRecipes(installId, recipes)
    }
}
