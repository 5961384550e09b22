package app.jalmetra.mods

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import app.jalmetra.data.LibraryItem
import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModPlacementRecipe
import app.jalmetra.ui.component.dialog.applyProfileOrder
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Deploying mods into a game folder through [NexusModManager] and taking them out again. */
@RunWith(RobolectricTestRunner::class)
class ModDeploymentTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val appId = "STEAM_400"
    private val dao get() = NexusModManager.dao(context)

    private fun recipe(installId: String, mode: String, target: String = "") =
        ModPlacementRecipe(installId = installId, targetRoot = "GAME_DIR", targetRelativePath = target, mode = mode)

    /** An imported install whose extracted folder holds [files]. */
    private suspend fun install(id: String, vararg files: Pair<String, String>): ModInstall {
        val extracted = File(NexusModManager.cacheRoot(context, appId), "extracted/$id")
        files.forEach { (path, text) -> File(extracted, path).apply { parentFile?.mkdirs() }.writeText(text) }
        return ModInstall(id, appId, "LOCAL_FOLDER", modName = id, extractedPath = extracted.path, status = "READY").also { dao.upsertInstall(it) }
    }

    private suspend fun apply(install: ModInstall, game: File, recipes: List<ModPlacementRecipe>, allowOverwrite: Boolean = false) =
        applyInstallBody(context, install, recipes, game, "", allowOverwrite, false, false, "p", 0, null, null)

    private fun tree(dir: File) = dir.walkTopDown().map { it.relativeTo(dir).path to (if (it.isFile) it.readText() else "") }.toSet()

    @Test
    fun localZipIsImportedPlacedAndDisabledLeavingTheFolderAsItWas() = runBlocking {
        val game = tmp.newFolder("game").apply { File(this, "Game.exe").writeText("exe") }
        val before = tree(game)
        val zip = tmp.newFile("Better Textures.zip")
        ZipOutputStream(zip.outputStream()).use { out ->
            out.putNextEntry(ZipEntry("textures/rock.dds"))
            out.write("rock".toByteArray())
        }
        val request = LocalModImportRequest("i1", appId, LocalModSourceType.ARCHIVE, "Better Textures", zip.name, "1.0", zip.length())
        val imported = LocalModImporter.importMod(context, request, listOf(Uri.fromFile(zip))) {}
        assertEquals("READY", dao.getInstall("i1")?.status)

        val result = apply(imported, game, listOf(recipe("i1", "COPY", "Data")))
        assertEquals(emptyMap<String, String>(), result.errors)
        assertEquals("rock", File(game, "Data/textures/rock.dds").readText())
        assertEquals("APPLIED", dao.getInstall("i1")?.status)

        assertEquals(emptyList<String>(), NexusModManager.disableInstall(context, dao.getInstall("i1")!!, true, game, ""))
        assertEquals(before, tree(game))
        assertEquals("DISABLED", dao.getInstall("i1")?.status)
    }

    @Test
    fun failedOverwriteRollsBackToTheBackedUpOriginal() = runBlocking {
        val game = tmp.newFolder("game")
        File(game, "a.txt").writeText("original")
        // A non-empty folder where the mod's second file goes makes the apply fail after the overwrite.
        File(game, "b.txt/keep").apply { parentFile?.mkdirs() }.writeText("x")
        val mod = install("i2", "a.txt" to "modded", "b.txt" to "new")

        val result = apply(mod, game, listOf(recipe("i2", "OVERWRITE_COPY")), allowOverwrite = true)

        assertTrue(result.errors.keys.any { it.endsWith("b.txt") })
        assertEquals("original", File(game, "a.txt").readText())
        assertEquals("ERROR", dao.getInstall("i2")?.status)
        // The backup taken by the failed attempt is gone again.
        assertEquals(0L, NexusModManager.directorySize(NexusModManager.backupRoot(context, appId)))
    }

    @Test
    fun conflictScanReportsATargetAnotherModOwns() = runBlocking {
        val game = tmp.newFolder("game")
        val first = install("i3", "shared.ini" to "one")
        assertEquals(emptyMap<String, String>(), apply(first, game, listOf(recipe("i3", "SYMLINK"))).errors)
        val second = install("i4", "shared.ini" to "two", "own.ini" to "x")

        val conflicts = ModMaterializer.scanConflicts(second, listOf(recipe("i4", "SYMLINK")), game, "", null)

        assertEquals(listOf(File(game, "shared.ini").absolutePath), conflicts.map { it.targetPath })
    }

    @Test
    fun healthCheckFindsAMissingDeployedFileAndRepairRestoresIt() = runBlocking {
        val game = tmp.newFolder("game")
        val mod = install("i5", "plugin.dll" to "dll", "readme.txt" to "doc")
        val recipes = listOf(recipe("i5", "COPY"))
        assertEquals(emptyMap<String, String>(), apply(mod, game, recipes).errors)
        File(game, "plugin.dll").delete()

        val issue = NexusModManager.checkInstallHealthForApp(context, appId, game, null).issues.single()
        assertEquals(ModHealthAction.REAPPLY_MISSING, issue.recommendedAction)

        val plan = ModOwnershipStore.read(NexusModManager.cacheRoot(context, appId), "i5")?.reviewedPlanOrNull()
        val repaired = NexusModManager.repairMissingAppliedTargets(dao.getInstall("i5")!!, recipes, game, null, plan)
        assertEquals(1, repaired.created)
        assertEquals("dll", File(game, "plugin.dll").readText())
        assertFalse(NexusModManager.checkInstallHealthForApp(context, appId, game, null).issues.isNotEmpty())
    }

    @Test
    fun approvedReplaceOfAGameFileKeepsItsOriginalForTheDelete() = runBlocking {
        val game = tmp.newFolder("game")
        File(game, "ui/hud.cfg").apply { parentFile?.mkdirs() }.writeText("original")
        val mod = install("i6", "ui/hud.cfg" to "modded")
        // The automatic placement of an archive with the game's own folder, as the placement tab applies it after "Replace".
        val placement = AutomaticPlacementPlanner.plan("Some Game", listOf("ui/hud.cfg"), emptySet(), AutomaticPlacementContext(existingGameDirectories = setOf("ui"))).recommended!!
        val result = applyInstallBody(
            context, mod, placement.drafts.map { it.copy(installId = "i6") }, game, "", true, false, false, "p", 0, placement.plan.copy(installId = "i6"), null,
        )

        assertEquals(emptyMap<String, String>(), result.errors)
        assertEquals(1, result.backupCount)
        assertEquals("modded", File(game, "ui/hud.cfg").readText())
        NexusModManager.deleteInstall(context, dao.getInstall("i6")!!, true, game, "")
        assertEquals("original", File(game, "ui/hud.cfg").readText())
    }

    @Test
    fun loadOrderChangeOverASharedFileDeploysTheNewWinner() = runBlocking {
        val game = tmp.newFolder("game")
        val item = LibraryItem(appId, "Some Game")
        val mods = listOf(install("i7", "ui/hud.cfg" to "first"), install("i8", "ui/hud.cfg" to "second"))
        mods.forEach { dao.replaceRecipes(it.installId, listOf(recipe(it.installId, "OVERWRITE_COPY"))) }
        applyProfileOrder(context, dao, item, game, "", emptyList(), true)
        assertEquals("second", File(game, "ui/hud.cfg").readText())

        // The first mod moves above the second.
        val profile = ModProfileManager.ensureActiveProfile(dao, appId)
        val (low, high) = ModProfileManager.ensureStatesForInstalls(dao, profile, mods.map { dao.getInstall(it.installId)!! })
        dao.upsertProfileInstallStates(listOf(low.copy(priority = high.priority), high.copy(priority = low.priority)))
        val (result, _) = applyProfileOrder(context, dao, item, game, "", emptyList(), false)

        assertEquals(0, result?.errors)
        assertEquals("first", File(game, "ui/hud.cfg").readText())
    }

    @Test
    fun twoModsOverOneFileDeletedAfterAnOrderSwitchLeaveTheGameAsItWas() = runBlocking {
        val game = tmp.newFolder("game")
        File(game, "base.txt").writeText("original")
        val item = LibraryItem(appId, "Some Game")
        val mods = listOf(install("i11", "ui/hud.cfg" to "onyx", "base.txt" to "onyx"), install("i12", "ui/hud.cfg" to "jet", "ui/jet.png" to "jet", "base.txt" to "jet"))
        mods.forEach { dao.replaceRecipes(it.installId, listOf(recipe(it.installId, "OVERWRITE_COPY"))) }
        applyProfileOrder(context, dao, item, game, "", emptyList(), true)
        // The first mod moves above the second.
        val profile = ModProfileManager.ensureActiveProfile(dao, appId)
        val (low, high) = ModProfileManager.ensureStatesForInstalls(dao, profile, mods.map { dao.getInstall(it.installId)!! })
        dao.upsertProfileInstallStates(listOf(low.copy(priority = high.priority), high.copy(priority = low.priority)))
        assertEquals(0, applyProfileOrder(context, dao, item, game, "", emptyList(), false).first?.errors)
        assertEquals("onyx", File(game, "ui/hud.cfg").readText())

        NexusModManager.deleteInstall(context, dao.getInstall("i11")!!, true, game, "")
        // The other mod's files are its own to put back, by the load order, not the game's.
        val actions = NexusModManager.checkInstallHealthForApp(context, appId, game, null).issues.map { it.recommendedAction }
        assertEquals(listOf(ModHealthAction.REAPPLY_MISSING, ModHealthAction.REAPPLY_MISSING), actions)
        applyProfileOrder(context, dao, item, game, "", emptyList(), false)
        assertEquals("jet", File(game, "ui/hud.cfg").readText())
        NexusModManager.deleteInstall(context, dao.getInstall("i12")!!, true, game, "")

        // Only the game's own file is left, as the game had it.
        assertEquals(listOf("base.txt" to "original"), tree(game).filter { it.second.isNotEmpty() })
    }

    @Test
    fun linkedModAboveACopiedOneDeploysItsFileOverTheCopy() = runBlocking {
        val game = tmp.newFolder("game")
        val item = LibraryItem(appId, "Some Game")
        // The copied mod loads first, the linked one (imported after it) above it.
        val copied = install("i9", "ui/hud.cfg" to "chert")
        val linked = install("i10", "ui/hud.cfg" to "flint", "fonts/flint.ttf" to "font")
        dao.replaceRecipes(copied.installId, listOf(recipe(copied.installId, "OVERWRITE_COPY")))
        dao.replaceRecipes(linked.installId, listOf(recipe(linked.installId, "SYMLINK")))

        val (result, _) = applyProfileOrder(context, dao, item, game, "", emptyList(), false)

        assertEquals(0, result?.errors)
        assertEquals("flint", File(game, "ui/hud.cfg").readText())
        assertEquals("font", File(game, "fonts/flint.ttf").readText())
    }

    @Test
    fun aCustomAbsoluteTargetPlacesTheFilesInThatFolder() = runBlocking {
        val game = tmp.newFolder("game")
        val elsewhere = tmp.newFolder("elsewhere")
        val mod = install("i13", "mod.ini" to "x")

        val result = apply(mod, game, listOf(ModPlacementRecipe(installId = "i13", targetRoot = "CUSTOM_ABSOLUTE", targetRelativePath = elsewhere.path, mode = "COPY")))

        assertEquals(emptyMap<String, String>(), result.errors)
        assertEquals("x", File(elsewhere, "mod.ini").readText())
    }

    @Test
    fun aLoadOrderWithAnUnapprovedConflictIsNotDeployedBesideAnApprovedOverwrite() = runBlocking {
        val game = tmp.newFolder("game")
        File(game, "ui/hud.cfg").apply { parentFile?.mkdirs() }.writeText("original")
        val item = LibraryItem(appId, "Some Game")
        val copied = install("i14", "ui/own.cfg" to "own")
        val linked = install("i15", "ui/hud.cfg" to "linked")
        dao.replaceRecipes(copied.installId, listOf(recipe(copied.installId, "OVERWRITE_COPY")))
        dao.replaceRecipes(linked.installId, listOf(recipe(linked.installId, "SYMLINK")))

        val (result, check) = applyProfileOrder(context, dao, item, game, "", emptyList(), false)

        assertEquals(null, result)
        assertTrue(check!!.unapprovedConflicts.isNotEmpty())
        assertEquals("original", File(game, "ui/hud.cfg").readText())
    }
}
