package app.jalmetra.db.dao

import androidx.test.core.app.ApplicationProvider
import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModOverwriteManifest
import app.jalmetra.data.ModPlacementRecipe
import app.jalmetra.data.ModProfile
import app.jalmetra.data.ModProfileInstallState
import app.jalmetra.di.DatabaseModule
import app.jalmetra.di.DatabaseModule_ProvideDatabaseFactory
import app.jalmetra.di.DatabaseModule_ProvideModDaoFactory
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModDaoTest {
    @Test
    fun installRoundTripsWithItsRowsAndCascadesOnDelete() = runBlocking {
        val module = DatabaseModule()
        val db = DatabaseModule_ProvideDatabaseFactory.provideDatabase(module, ApplicationProvider.getApplicationContext())
        val dao = DatabaseModule_ProvideModDaoFactory.provideModDao(module, db)
        val install = ModInstall("i1", "STEAM_489830", "NEXUS", "skyrim", 12L, 34L, modName = "Mod", status = "IMPORTING")
        dao.upsertInstall(install)
        // A second upsert of the same id updates the row instead of failing.
        dao.upsertInstall(install.copy(status = "APPLIED", archiveSha256 = "ab"))
        assertEquals(install.copy(status = "APPLIED", archiveSha256 = "ab"), dao.getInstall("i1"))

        dao.upsertProfile(ModProfile("p1", "STEAM_489830", "Default", active = true))
        val state = ModProfileInstallState("p1", "i1", "STEAM_489830", enabled = true, priority = 3)
        dao.upsertProfileInstallStates(listOf(state))
        assertEquals(listOf(state), dao.getProfileInstallStates("STEAM_489830", "p1"))

        // Recipes are stored under the given install and get fresh ids.
        dao.replaceRecipes("i1", listOf(ModPlacementRecipe(installId = "other", sourceSubpath = "Data", mode = "SYMLINK")))
        val recipe = dao.getRecipesForInstall("i1").single()
        assertEquals("i1" to "Data", recipe.installId to recipe.sourceSubpath)
        assertTrue(recipe.recipeId > 0)

        val a = ModOverwriteManifest(installId = "i1", targetPath = "/g/a", backupPath = "/b/a", originalHash = "o")
        val b = ModOverwriteManifest(installId = "i1", targetPath = "/g/b", backupPath = "/b/b")
        dao.replaceOverwriteManifestsForTargets("i1", listOf(a, b))
        // Replacing /g/a keeps /g/b's row.
        dao.replaceOverwriteManifestsForTargets("i1", listOf(a.copy(installedHash = "n")))
        assertEquals(
            listOf("/g/b" to "", "/g/a" to "n"),
            dao.getOverwriteManifests("i1").map { it.targetPath to it.installedHash },
        )

        dao.deleteInstall("i1")
        assertTrue(dao.getProfileInstallStates("STEAM_489830", "p1").isEmpty())
        assertTrue(dao.getRecipesForInstall("i1").isEmpty())
        assertTrue(dao.getOverwriteManifests("i1").isEmpty())
        db.close()
    }
}
