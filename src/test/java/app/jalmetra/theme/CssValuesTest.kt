package app.jalmetra.theme

import org.junit.Assert.assertEquals
import org.junit.Test

/** The CSS rules the translator rests on: declarations, colours, gradients and calc lengths. */
class CssValuesTest {
    @Test
    fun parsesColoursGradientsAndCalcLengths() {
        val rule = CssParser.parse("/* c */ .a, .b { color: #abc !important; width: calc(10px + 2em) }").rules.single()
        assertEquals(listOf(".a", ".b"), rule.selectors)
        assertEquals(CssDecl("color", "#abc", true), rule.decls[0])

        assertEquals(0xFFAABBCC.toInt(), CssValues.parseColor(rule.decls[0].value)?.toArgb())
        assertEquals(0x80FF0000.toInt(), CssValues.parseColor("rgba(255, 0, 0, 0.5)")?.toArgb())
        assertEquals(42.0, CssValues.lengthPx(rule.decls[1].value)!!, 1e-9)

        val gradient = CssValues.parseGradient("linear-gradient(to right, #000 0%, rgb(255, 255, 255) 100%)")!!
        assertEquals(90f, gradient.angleDeg)
        assertEquals(listOf(0xFF000000.toInt(), -1), gradient.colors)
        assertEquals(listOf(0f, 1f), gradient.stops)

        // A colour picker's short hex gives full channels to the --x_r/_g/_b variables.
        assertEquals(Triple(0x11, 0xAA, 0x22), DeckyThemeManifest.componentRgb("#1a2"))
    }
}
