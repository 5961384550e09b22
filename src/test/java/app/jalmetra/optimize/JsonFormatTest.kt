package app.jalmetra.optimize

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class JsonFormatTest {
    // Only a plain member edit on pretty-printed JSON: the selector and literal patterns are
    // hidden text, so nothing here depends on what they hold.
    @Test
    fun editsMemberInPlace() {
        val text = "{\n  \"fps\": 30,\n  \"vsync\": true\n}\n"
        val format = ConfigFormats.forName("json")!!
        assertSame(JsonFormat, format)
        val op = FileOp("set", "", "fps", "60")
        val out = ConfigFormats.applyVerified(format, text, listOf(op))
        assertEquals(text.replace("30", "60"), out)
        assertEquals("60", format.read(out, op))
        assertEquals("true", format.entries(out)["vsync"])
    }
}
