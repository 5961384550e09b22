package app.jalmetra.theme

import java.io.File
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ThemeZipTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun refusesAnEntryThatEscapesTheTarget() {
        val zip = tmp.newFile("evil.zip")
        ZipOutputStream(zip.outputStream()).use { out ->
            out.putNextEntry(ZipEntry("theme/../../evil.css"))
            out.write("x".toByteArray())
            out.closeEntry()
        }
        val dest = tmp.newFolder("out")
        assertThrows(IOException::class.java) { ThemeZip.extract(zip, dest) }
        assertFalse(File(tmp.root, "evil.css").exists())
    }
}
