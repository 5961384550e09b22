package app.jalmetra.ui.component.dialog

import android.content.Context
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import app.jalmetra.data.LibraryItem
import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModPlacementRecipe
import app.jalmetra.mods.BethesdaGame
import app.jalmetra.mods.BethesdaPluginManager
import app.jalmetra.mods.FomodEnvironmentSnapshot
import app.jalmetra.mods.FomodParser
import app.jalmetra.mods.ModProfileManager
import app.jalmetra.mods.NexusApiClient
import app.jalmetra.mods.NexusCollectionFile
import app.jalmetra.mods.NexusCollectionInfo
import app.jalmetra.mods.NexusCollectionReference
import app.jalmetra.mods.NexusModFile
import app.jalmetra.mods.NexusModInfo
import app.jalmetra.mods.NexusModManager
import app.jalmetra.mods.PlannedFileStatus
import java.io.File
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Placement as the mods manager plans it: a FOMOD installer's choices, a profile's load order, and a collection's mods. */
@RunWith(RobolectricTestRunner::class)
class ModPlacementTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun fomodWithTwoOptionsGivesTheChosenOptionsRecipes() = runBlocking {
        val root = tmp.newFolder("mod")
        File(root, "A/a.esp").apply { parentFile?.mkdirs() }.writeText("a")
        File(root, "B/b.esp").apply { parentFile?.mkdirs() }.writeText("b")
        File(root, "fomod/ModuleConfig.xml").apply { parentFile?.mkdirs() }.writeText(
            """
            <config><moduleName>Choice</moduleName><installSteps><installStep name="Main"><optionalFileGroups>
              <group name="Version" type="SelectExactlyOne"><plugins>
                <plugin name="A"><description/><files><folder source="A" destination=""/></files><typeDescriptor><type name="Optional"/></typeDescriptor></plugin>
                <plugin name="B"><description/><files><folder source="B" destination=""/></files><typeDescriptor><type name="Optional"/></typeDescriptor></plugin>
              </plugins></group>
            </optionalFileGroups></installStep></installSteps></config>
            """.trimIndent(),
        )
        val installer = FomodParser.parse(File(root, "fomod/ModuleConfig.xml"), root)
        val optionB = installer.groups.single().plugins.first { it.name == "B" }
        val selected = mutableStateMapOf(installer.groups.single().key to setOf(optionB.key))
        val result = mutableStateOf<PendingFomodResult?>(null)

        generateFomodPlan(
            selected, setOf(optionB.key), listOf("B"), installer, "i1", RecipeDraft(targetRelativePath = "Data"), root,
            FomodEnvironmentSnapshot(), result, mutableStateOf(null), mutableStateOf(true),
        )

        val pending = result.value!!
        assertEquals(listOf("B"), pending.drafts.map { it.sourceSubpath })
        assertEquals(listOf("Data/b.esp"), pending.plan!!.files.filter { it.status == PlannedFileStatus.PLACED }.map { it.targetRelativePath })
    }

    @Test
    fun profileOrderChangeIsDeployedWithThePluginsFileInThatOrder() = runBlocking {
        val dao = NexusModManager.dao(context)
        val item = LibraryItem("STEAM_489830", "The Elder Scrolls V: Skyrim Special Edition")
        val game = tmp.newFolder("game")
        val prefix = tmp.newFolder("prefix").path
        val installs = listOf("first", "second").map { name ->
            val extracted = File(NexusModManager.cacheRoot(context, item.appId), "extracted/$name").apply { mkdirs() }
            File(extracted, "$name.esp").writeText(name)
            ModInstall(name, item.appId, "LOCAL_FOLDER", modName = name, extractedPath = extracted.path, status = "READY", createdAt = if (name == "first") 1 else 2)
                .also { dao.upsertInstall(it) }
        }
        installs.forEach { dao.replaceRecipes(it.installId, listOf(ModPlacementRecipe(installId = it.installId, targetRoot = "GAME_DIR", targetRelativePath = "Data", mode = "OVERWRITE_COPY"))) }
        val profile = ModProfileManager.ensureActiveProfile(dao, item.appId)
        ModProfileManager.ensureStatesForInstalls(dao, profile, installs)

        // "first" was imported first and so loads first, until it is made the highest.
        coroutineScope { makeInstallHighestPriority(this, profile, dao, item, mutableStateOf(installs), "first") }
        val (result, _) = applyProfileOrder(context, dao, item, game, prefix, emptyList(), allowOverwrite = false)

        assertEquals(0, result!!.errors)
        val pluginsFile = BethesdaPluginManager.pluginFiles(prefix, BethesdaGame.SKYRIM_SE, item.gameSource)!!.targetFile
        assertEquals(listOf("*second.esp", "*first.esp"), pluginsFile.readLines().filter { it.endsWith(".esp") })
        assertEquals("first", File(game, "Data/first.esp").readText())
    }

    @Test
    fun collectionModWithADataFileIsPlacedIntoTheGamesData() = runBlocking {
        val dao = NexusModManager.dao(context)
        val item = LibraryItem("GOG_1", "Stonefall")
        val game = tmp.newFolder("game")
        File(game, "Data/base.txt").apply { parentFile?.mkdirs() }.writeText("original")
        val extracted = File(NexusModManager.cacheRoot(context, item.appId), "extracted/c1")
        File(extracted, "Data/base.txt").apply { parentFile?.mkdirs() }.writeText("modded")
        dao.upsertInstall(ModInstall("c1", item.appId, "NEXUS", "stonefall", 1, 2, "Base Fix", extractedPath = extracted.path, status = "READY"))
        val file = NexusCollectionFile(0, "stonefall", 1, 2, "Base Fix", "base.zip")
        val mod = PendingCollectionMod(file, NexusModInfo("stonefall", 1, "Base Fix"), NexusModFile(2, "Base Fix", "base.zip"))
        // The mod was downloaded already in this session, so the queue takes it from the cache.
        val cache = mutableStateMapOf(FileKey("stonefall", 1, 2) to CachedDownload("c1", 0))
        coroutineScope {
            runCollectionSelection(
                PendingCollectionSelection(NexusCollectionInfo(NexusCollectionReference("stonefall", "c"), "C", files = listOf(file)), listOf(mod)),
                mutableStateOf(null), context, null, this, mutableStateOf(false), mutableStateOf(false), item, NexusApiClient(), mutableStateOf(""),
                mutableStateOf(null), cache, dao, "c", "C", mutableStateOf(emptyList()), mutableFloatStateOf(0f), mutableStateOf(""), mutableStateListOf(),
                game, "", RecipeDraft(), mutableStateOf(""), mutableStateOf(null), mutableStateOf(null), mutableStateOf(null), emptyMap(), mutableStateOf(false),
                mutableStateOf(false), mutableStateOf(CollectionReviewFilter.ALL), mutableStateOf(CollectionReviewSort.COLLECTION_ORDER), mutableStateOf(""),
                mutableStateOf(0), mutableStateOf(10), mutableStateOf(null), mutableStateOf(null), mutableStateOf(null), mutableStateOf(setOf(mod.key)), mutableStateOf(null),
            )
        }
        val (result, _) = applyProfileOrder(context, dao, item, game, "", emptyList(), allowOverwrite = true)

        assertEquals(0, result!!.errors)
        assertEquals("modded", File(game, "Data/base.txt").readText())
    }

    @Test
    fun rewritingAnOldFormatPluginsFileListsEachBaseMasterOnce() {
        val file = tmp.newFile("plugins.txt").apply { writeText("Skyrim.esm\r\nUpdate.esm\r\nMine.esp\r\n") }

        BethesdaPluginManager.updateManagedPluginsTxt(file, emptyList(), BethesdaGame.SKYRIM, tmp.root, null)

        assertEquals(listOf("Skyrim.esm", "Update.esm", "Mine.esp"), file.readLines().filter { it.isNotEmpty() && !it.startsWith("#") })
    }
}
