package app.jalmetra.optimize

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test

class CfgFormatTest {
    private fun set(key: String, value: String) = FileOp("set", "", key, value)

    @Test
    fun editsCommandsKeyValuesAndLaunchFlags() {
        val text = "-novid -width 1024\n// autoexec\nseta r_fps \"60\"\n\"Settings\"\n{\n    \"vsync\"   \"1\"\n}\n"
        val format = ConfigFormats.forName("cfg")!!
        assertSame(CfgFormat, format)
        val out = ConfigFormats.applyVerified(format, text,
            listOf(set("-width", "1920"), set("r_fps", "120"), set("Settings.vsync", "0")))
        assertEquals(text.replace("1024", "1920").replace("60", "120").replace("\"1\"", "\"0\""), out)
        // A block key is also found by its last segment alone.
        assertEquals("0", format.read(out, set("vsync", "")))
    }

    @Test
    fun createCopiesLayoutOnlyInFlatFiles() {
        assertEquals("set a \"1\"\nset b \"2\"\nset c \"3\"\n",
            ConfigFormats.applyVerified(CfgFormat, "set a \"1\"\nset b \"2\"\n", listOf(set("c", "3"))))
        // Block files, bare flags and quotes inside a quoted value are refused.
        assertFalse(CfgFormat.canApply("\"S\"\n{\n\"a\" \"1\"\n}\n", set("b", "2")))
        assertFalse(CfgFormat.canApply("-novid -high\n", set("-novid", "1")))
        assertFalse(CfgFormat.canApply("set a \"1\"\n", set("a", "x\"y")))
    }

    @Test
    fun deleteIsRefusedWhenItWouldTakeOtherEntriesAlong() {
        assertEquals("set a 1\n", ConfigFormats.applyVerified(CfgFormat, "set a 1\nset b 2\n",
            listOf(FileOp("delete", "", "b", null))))
        // Launch flags share one line, so removing that line would change its neighbours.
        assertFalse(CfgFormat.canApply("-novid -high\n", FileOp("delete", "", "-high", null)))
    }
}
