package app.jalmetra.optimize

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class OptimizePathsTest {
    @get:Rule val tmp = TemporaryFolder()

    private val prefix by lazy { tmp.newFolder("prefix") }
    private val home by lazy { File(prefix, "drive_c/users/xuser").apply { mkdirs() } }
    private val install by lazy { tmp.newFolder("game") }
    private val roots by lazy { PathRoots(install, prefix, home, 123L) }

    private fun file(dir: File, path: String, text: String = "", modified: Long = 1_000_000L) =
        File(dir, path).apply { parentFile!!.mkdirs(); writeText(text); setLastModified(modified) }

    @Test
    fun resolvesNewestSteamUserdataMatch() {
        val userdata = File(prefix, "drive_c/Program Files (x86)/Steam/userdata/123")
        file(userdata, "440/remotecache.vdf", modified = 1_000_000L)
        val newest = file(userdata, "730/local/remotecache.vdf", modified = 2_000_000L)
        assertEquals(newest, OptimizePaths.resolve(roots, "{steamUserdataPath}\\**\\remotecache.vdf"))
        assertNull(OptimizePaths.resolve(PathRoots(install, prefix, home, null), "{steamUserdataPath}/**/remotecache.vdf"))
    }

    @Test
    fun resolvesExeDirNameFromAndDirOf() {
        val bin = file(install, "x/bin/Game.exe").parentFile!!
        assertEquals(File(bin, "settings.ini"), OptimizePaths.resolve(roots, "{exeDir:bin\\game.exe}/settings.ini"))
        val docs = File(home, "Documents/MyGame")
        file(docs, "active.txt", "\uFEFFslot2\r\n")
        val cfg = file(docs, "slot2/config.ini")
        assertEquals(cfg, OptimizePaths.resolve(roots, "{documentsPath}/MyGame/{nameFrom:active.txt}/config.ini"))
        // A name read from a file must be one plain component.
        file(docs, "active.txt", "..\n")
        assertNull(OptimizePaths.resolve(roots, "{documentsPath}/MyGame/{nameFrom:active.txt}/config.ini"))
        assertEquals(File(bin, "other.cfg"), OptimizePaths.resolve(roots, "{dirOf:0}/other.cfg", dirs = mapOf(0 to bin)))
        assertNull(OptimizePaths.resolve(roots, "{dirOf:1}/other.cfg", dirs = mapOf(0 to bin)))
    }

    @Test
    fun staysInsideRootsAndListingBudget() {
        file(tmp.root, "outside.cfg")
        assertNull(OptimizePaths.resolve(roots, "{gameInstallPath}/../outside.cfg"))
        val deep = file(install, "a/b/c/user.cfg")
        assertEquals(deep, OptimizePaths.resolve(roots, "{gameInstallPath}/**/*.cfg"))
        // A walk that runs out of listings reports nothing rather than a partial answer.
        assertNull(OptimizePaths.resolve(roots, "{gameInstallPath}/**/*.cfg", maxDirs = 2))
    }
}
