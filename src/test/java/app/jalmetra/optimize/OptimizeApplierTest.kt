package app.jalmetra.optimize

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.jalmetra.ui.screen.support.WineRegistryText
import com.caltania.container.Container
import com.caltania.container.ContainerManager
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OptimizeApplierTest {
    @get:Rule val tmp = TemporaryFolder()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var container: Container
    private lateinit var roots: PathRoots
    private lateinit var ini: File
    private lateinit var hive: File
    private val original = "[SystemSettings]\nr.ShadowQuality=3\nr.Other=1\n"

    @Before
    fun setUp() {
        container = ContainerManager(context).createContainer("STEAM_7")
        val game = tmp.newFolder("game")
        roots = PathRoots(game, File(container.rootDir, ".wine"), null, null)
        ini = File(game, "Engine.ini").apply { writeText(original) }
        hive = OptimizeFiles.userHive(container)
        hive.appendText("\n[Software\\\\Game] 1700000000\n\"Quality\"=dword:00000003\n")
    }

    private fun rung(vararg levers: String): Rung =
        Rung.parse(JSONObject("""{"rung_id":"r1","levers":[${levers.joinToString(",")}]}"""))!!

    private fun engine(ops: String, extra: String = "", path: String = "Engine.ini") =
        """{"lever_type":"engine_file","payload":{"path":"{gameInstallPath}/$path","format":"ini",$extra"ops":[$ops]}}"""

    private fun registry(key: String, values: String, hive: String = "HKCU") =
        """{"lever_type":"registry","payload":{"hive":"$hive","key":"$key","values":[$values]}}"""

    private fun apply(rung: Rung, strictFloor: Boolean = false): ApplyOutcome = runBlocking {
        OptimizeApplier.apply(context, container, roots, tmp.root, rung, 1L, strictFloor)
    }

    private fun applied(rung: Rung, strictFloor: Boolean = false) = apply(rung, strictFloor) as ApplyOutcome.Applied

    private fun revert(result: ApplyOutcome.Applied, ctx: Context? = context) = runBlocking {
        OptimizeReverter.revertLevers(ctx, container, result.levers)
    }

    private fun regValue(key: String, name: String) =
        WineRegistryText.read(OptimizeFiles.readHive(hive), key, listOf(name))[name]

    @Test
    fun engineFileLeverIsAppliedWithBackupAndRevertedWholesale() {
        val result = applied(rung(engine(
            """{"op":"set","section":"SystemSettings","key":"r.ShadowQuality","value":"0"},""" +
                """{"op":"set","section":"/Script/Engine.RendererSettings","key":"r.Fog","value":"0"}""",
        )))
        assertEquals(
            "[SystemSettings]\nr.ShadowQuality=0\nr.Other=1\n\n[/Script/Engine.RendererSettings]\nr.Fog=0\n",
            ini.readText(),
        )
        val record = result.levers[0]
        assertEquals(original, File(record.getString("backup")).readText())
        assertEquals(listOf("3", null), record.getJSONArray("keys").objects().map { it.optStringOrNull("prior") })
        assertTrue(revert(result))
        assertEquals(original, ini.readText())
    }

    @Test
    fun fileTheGameEditedSinceIsRevertedKeyByKey() {
        val result = applied(rung(engine(
            """{"op":"set","section":"SystemSettings","key":"r.ShadowQuality","value":"0"},""" +
                """{"op":"set","section":"New","key":"r.Fog","value":"0"}""",
        )))
        ini.writeText(ini.readText().replace("r.Other=1", "r.Other=2"))
        assertTrue(revert(result))
        // Only our keys are undone; the created section goes, the game's own edit stays.
        assertEquals("[SystemSettings]\nr.ShadowQuality=3\nr.Other=2\n", ini.readText())
    }

    @Test
    fun registryLeverIsAppliedAndRevertedThroughUserReg() {
        val original = hive.readText()
        val result = applied(rung(
            registry("Software\\\\Game", """{"name":"Quality","type":"dword","data":"1"},{"name":"Mode","type":"sz","data":"low"}"""),
            registry("Software\\\\New", """{"name":"On","type":"dword","data":"1"}"""),
        ))
        assertEquals("dword:00000001", regValue("Software\\Game", "Quality"))
        assertEquals("\"low\"", regValue("Software\\Game", "Mode"))
        assertEquals("dword:00000001", regValue("Software\\New", "On"))
        assertTrue(revert(result))
        assertEquals("dword:00000003", regValue("Software\\Game", "Quality"))
        assertNull(regValue("Software\\Game", "Mode"))
        // The section the lever created is gone again; only the old section's stamp changed.
        val unstamped = Regex("] \\d+")
        assertEquals(original.replace(unstamped, "]"), hive.readText().replace(unstamped, "]"))
    }

    @Test
    fun reverifyPutsBackKeptKeysTheGameResetUnlessALaterRungOwnsThem() {
        val rung = rung(
            engine("""{"op":"set","section":"SystemSettings","key":"r.ShadowQuality","value":"0"}"""),
            registry("Software\\\\Game", """{"name":"Quality","type":"dword","data":"1"}"""),
        )
        val records = applied(rung).levers
        fun reverify(skip: Set<String> = emptySet()) =
            records.mapIndexed { i, r -> OptimizeApplier.reverify(container, r, rung.levers[i], skip)!!.reset }
        assertEquals(listOf(0, 0), reverify())
        ini.writeText(original)
        hive.writeText(hive.readText().replace("dword:00000001", "dword:00000003"))
        val shadowed = records.flatMap { OptimizeDrift.keyIds(it, rung.levers[it.getInt("index")]) }.toSet()
        assertEquals(listOf(0, 0), reverify(shadowed))
        assertEquals(original, ini.readText())
        assertEquals(listOf(1, 1), reverify())
        assertEquals(original.replace("=3", "=0"), ini.readText())
        assertEquals("dword:00000001", regValue("Software\\Game", "Quality"))
    }

    @Test
    fun containerLeverIsAppliedAndRevertedAndRevertGoesOnPastAFailure() {
        val result = applied(rung(
            engine("""{"op":"set","section":"SystemSettings","key":"r.Other","value":"0"}"""),
            """{"lever_type":"container","payload":{"set":[{"key":"screenSize","value":"1920x1080"},""" +
                """{"key":"envVars.DXVK_HUD","value":"fps"},{"key":"fpsLimit","value":"30"}]}}""",
        ))
        val saved = Container("STEAM_7", container.rootDir)
        assertEquals("1920x1080", saved.screenSize)
        assertTrue("DXVK_HUD=fps" in saved.envVars)
        assertEquals("30", saved.getExtra("fpsLimiterTarget"))
        // Without a context the container lever fails, yet the file lever is still reverted.
        assertFalse(revert(result, null))
        assertEquals(original, ini.readText())
        assertEquals("1920x1080", container.screenSize)
        assertTrue(revert(result))
        val restored = Container("STEAM_7", container.rootDir)
        assertEquals("1280x720", restored.screenSize)
        assertFalse("DXVK_HUD" in restored.envVars)
        assertEquals("", restored.getExtra("fpsLimiterEnabled"))
    }

    @Test
    fun missingFileIsSkippedUnlessTheLeverMayCreateIt() {
        val op = """{"op":"set","section":"SystemSettings","key":"r.Fog","value":"0"}"""
        val skipped = apply(rung(engine(op, path = "User.ini"))) as ApplyOutcome.NoOp
        assertEquals(1, skipped.missingFiles)
        val detail = skipped.detail!!
        assertEquals(1, detail.getJSONObject("skipped_reasons").getInt("no_file"))
        assertFalse(detail.getJSONArray("files").getJSONObject(0).getBoolean("found"))

        val created = applied(rung(engine(op, extra = """"create_if_missing":true,""", path = "User.ini")))
        val user = File(roots.install, "User.ini")
        assertEquals("[SystemSettings]\nr.Fog=0\n", user.readText())
        val record = created.levers[0]
        assertFalse(record.getBoolean("existed"))
        assertTrue(record.isNull("backup"))
        assertTrue(revert(created))
        assertFalse(user.exists())
    }

    @Test
    fun opsAreDecidedByFloorPresenceAndQuoting() {
        ini.writeText("[SystemSettings]\nr.ShadowQuality=3\nr.Other=1\nr.Mode=\"high\"\n")
        val result = applied(rung(engine(
            """{"op":"set","section":"SystemSettings","key":"r.ShadowQuality","value":"4","lower_is":"less","ladder":[0,1,2,3,4]},""" +
                """{"op":"set","section":"SystemSettings","key":"r.Other","value":"0","lower_is":"less","ladder":[0,1]},""" +
                """{"op":"set","section":"SystemSettings","key":"r.Missing","value":"0","only_existing":true},""" +
                """{"op":"set","section":"SystemSettings","key":"r.Mode","value":"low"}""",
        )), strictFloor = true)
        // A higher value under the strict floor and an absent only-existing key are skipped;
        // a quoted value stays quoted.
        assertEquals("[SystemSettings]\nr.ShadowQuality=3\nr.Other=0\nr.Mode=\"low\"\n", ini.readText())
        val reasons = result.detail!!.getJSONObject("skipped_reasons")
        assertEquals(1, reasons.getInt("not_lower"))
        assertEquals(1, reasons.getInt("absent"))
    }

    @Test
    fun badLeversFailBeforeChangingAnything() {
        fun failure(lever: String) = (apply(rung(lever)) as ApplyOutcome.Failed).reason
        val op = """{"op":"set","section":"SystemSettings","key":"r.Other","value":"0"}"""
        assertEquals("unknown format yaml", failure(engine(op).replace("\"ini\"", "\"yaml\"")))
        assertEquals("hive HKLM not allowed", failure(registry("Software\\\\Game", """{"name":"A","type":"dword","data":"1"}""", "HKLM")))
        assertEquals("key outside Software", failure(registry("System\\\\Game", """{"name":"A","type":"dword","data":"1"}""")))
        assertEquals("bad screen size", failure(
            """{"lever_type":"container","payload":{"set":[{"key":"screenSize","value":"big"}]}}""",
        ))
        hive.delete()
        assertEquals("user.reg missing", failure(registry("Software\\\\Game", """{"name":"A","type":"dword","data":"1"}""")))
        assertEquals(original, ini.readText())
        assertEquals("1280x720", Container("STEAM_7", container.rootDir).screenSize)
    }
}
