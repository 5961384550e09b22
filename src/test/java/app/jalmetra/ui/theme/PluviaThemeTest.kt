package app.jalmetra.ui.theme

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.unit.dp
import app.jalmetra.theme.ThemeSpec
import app.jalmetra.ui.component.GradientBorderSurface
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PluviaThemeTest {
    @get:Rule
    val rule = createComposeRule()

    /** The colour a raised card paints below its accent wash, drawn under [spec]. */
    private fun cardColour(spec: ThemeSpec): Int {
        lateinit var view: View
        rule.setContent {
            view = LocalView.current
            PluviaTheme(themeSpec = spec) {
                GradientBorderSurface(Modifier.testTag("card")) { Box(Modifier.size(200.dp)) }
            }
        }
        val bounds = rule.onNodeWithTag("card").fetchSemanticsNode().boundsInRoot
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap.getPixel(bounds.center.x.toInt(), (bounds.top + bounds.height * 0.9f).toInt())
    }

    @Test
    fun withoutThemeAComponentKeepsThePlainLook() {
        assertEquals(Color(0xFF1C212B).toArgb(), cardColour(ThemeSpec.EMPTY))
    }

    @Test
    fun installedThemeSurfaceReachesTheComponent() {
        assertEquals(0xFF3366AA.toInt(), cardColour(ThemeSpec(surface = 0xFF3366AA.toInt())))
    }
}
