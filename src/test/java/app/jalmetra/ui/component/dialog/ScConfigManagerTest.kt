package app.jalmetra.ui.component.dialog

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import app.jalmetra.steamcontroller.EditBinding
import app.jalmetra.steamcontroller.OutputKind
import app.jalmetra.steamcontroller.ScConfigKind
import app.jalmetra.steamcontroller.ScConfigStore
import app.jalmetra.steamcontroller.ScEditableConfig
import app.jalmetra.steamcontroller.ScEditableProfile
import app.jalmetra.steamcontroller.ScEditableSet
import app.jalmetra.steamcontroller.ScOutput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ScConfigManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun configExportedToAFileAndImportedAgainIsEqual(): Unit = runBlocking {
        val config = ScEditableConfig(
            sets = listOf(
                ScEditableSet("0", "Walking", ScEditableProfile(buttons = mapOf("A" to EditBinding(OutputKind.KEY, key = "KEY_SPACE")))),
                ScEditableSet("1", "Aim layer", isLayer = true),
            ),
        )
        ScConfigStore.save(context, "game", config, name = "Shooter")
        val id = ScConfigStore.registry(context, "game").active()!!.id
        val file = File(context.cacheDir, "Shooter.gnsc.json")

        exportConfigSnackbar(context, "game", id, Uri.fromFile(file))
        val export = parseImportedText(file.readText())!!
        val newId = importNewId(context, "game", export, "Shooter")

        assertEquals(config, ScConfigStore.load(context, "game", newId))
        assertEquals(export, parseImportedText(ScConfigStore.exportConfig(context, "game", newId)!!))
    }

    @Test
    fun malformedFilesAreRefusedWithTheirReason(): Unit = runBlocking {
        assertEquals("Not a controller config file", validateImportText("{ not json"))
        assertEquals("Unsupported config format \"other\"", validateImportText("""{"format":"other","name":"x","kind":"AUTHORED","payload":"{}"}"""))
        assertEquals("The config's bindings could not be read", validateImportText("""{"format":"gnsc","name":"x","kind":"AUTHORED","payload":"[1]"}"""))
        assertNull(importVdfNewId(context, "game", "\"controller_mappings\" { \"version\" ", "Broken"))

        val id = importVdfNewId(context, "game", "\"controller_mappings\" { \"version\" \"3\" }", "Pad")!!
        assertEquals(ScConfigKind.VDF, ScConfigStore.registry(context, "game").configs.single { it.id == id }.kind)
    }

    @Test
    fun aLayerBindingWithAnUnknownOperationLoadsAndSendsNothing(): Unit = runBlocking {
        val binding = EditBinding(OutputKind.LAYER_OP, layerId = "1", layerOp = "FLIP")
        ScConfigStore.save(context, "game", ScEditableConfig(sets = listOf(ScEditableSet("0", "Walking", ScEditableProfile(buttons = mapOf("A" to binding))))), name = "Odd")
        val loaded = ScConfigStore.load(context, "game", ScConfigStore.registry(context, "game").active()!!.id)!!

        loaded.toScConfig()
        assertEquals(ScOutput.None, loaded.sets[0].profile.buttons["A"]!!.toOutput())
    }
}
