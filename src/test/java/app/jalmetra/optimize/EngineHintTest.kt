package app.jalmetra.optimize

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class EngineHintTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private fun File.put(path: String, text: String = "x") = File(this, path).apply { parentFile!!.mkdirs(); writeText(text) }

    @Test
    fun detectsEnginesByLayout() {
        val game = tmp.newFolder("game")
        File(game, "Game_Data").mkdirs()
        assertEquals("unity", EngineHint.detect(game))
        game.put("Game/Binaries/Win64/Game-Win64-Shipping.exe")
        assertEquals("unreal", EngineHint.detect(game))
        // Four levels are searched: a marker five levels down is not seen.
        val deep = tmp.newFolder("deep")
        deep.put("a/b/c/d/data.win")
        assertNull(EngineHint.detect(deep))
        deep.put("a/b/c/data.win")
        assertEquals("gamemaker", EngineHint.detect(deep))
    }

    @Test
    fun unityMetaSkipsEmptyAppInfo() {
        val root = tmp.root
        root.put("Empty_Data/app.info", "")
        root.put("sub/Game_Data/app.info", " Studio \nThe Game\n")
        assertEquals(EngineHint.Meta("Studio", "The Game"), EngineHint.unityMeta(root))
    }

    @Test
    fun unrealProjectPicksTheShippingProjectFolder() {
        val win = tmp.newFolder("win")
        win.put("Engine/Content/x")
        win.put("Engine/Binaries/Win64/Big-Win64-Shipping.exe", "x".repeat(50))
        win.put("Tools/Content/x")
        win.put("Tools/Binaries/Win64/Tool.exe", "x".repeat(40))
        win.put("MyGame/Content/x")
        win.put("MyGame/Binaries/Win64/MyGame-Win64-Shipping.exe")
        assertEquals("MyGame", EngineHint.unrealProject(win))
        // Without a project folder the name comes from the exe, spelled as its grandparent folder.
        val bare = tmp.newFolder("bare")
        bare.put("Game/Binaries/Win64/GAME-Win64-Shipping.exe")
        assertEquals("Game", EngineHint.unrealProject(bare))
    }
}
