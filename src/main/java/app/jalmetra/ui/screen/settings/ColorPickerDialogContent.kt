/*
 * Builds the body of a colour picker whose four sliders and hex field all edit mutable states that
 * the caller owns and passes in. Each slider first writes its own state and then hands all four
 * components and the hex state to refreshHex, so that call sees the new value. Typing in the hex
 * field always stores the raw text, but it writes hue, saturation, brightness and alpha only when
 * parseHex returns a value. The preview paints argb as given and does not derive it from the
 * sliders here.
 */
package app.jalmetra.ui.screen.settings

import android.graphics.Color as AndroidColor
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.jalmetra.R
import app.jalmetra.ui.component.NoExtractOutlinedTextField

/**
 * Picker content: preview strip, hue/saturation/brightness/opacity sliders and a hex text field.
 */
@Composable
internal fun ColorPickerDialogContent(
    argb: Int,
    hue: MutableFloatState,
    saturation: MutableFloatState,
    brightness: MutableFloatState,
    alpha: MutableFloatState,
    hex: MutableState<String>,
) {
    // The vertical scroll keeps the hex field reachable when the dialog is shorter than the
    // preview, four sliders and the field together.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Preview
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(32.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color(argb))
                .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(8.dp)),
        )

        // HSV + opacity sliders
        ColorSliderRow(
            stringResource(R.string.themes_hue),
            hue.floatValue,
            range = 0f..360f,
        ) {
            hue.floatValue = it
            // refreshHex is passed every component, not only the changed one, because the hex text
            // covers all four.
            refreshHex(alpha, hue, saturation, brightness, hex)
        }
        ColorSliderRow(
            stringResource(R.string.themes_saturation),
            saturation.floatValue,
            range = 0f..1f,
        ) {
            saturation.floatValue = it
            refreshHex(alpha, hue, saturation, brightness, hex)
        }
        ColorSliderRow(
            stringResource(R.string.themes_brightness),
            brightness.floatValue,
            range = 0f..1f,
        ) {
            brightness.floatValue = it
            refreshHex(alpha, hue, saturation, brightness, hex)
        }
        ColorSliderRow(
            stringResource(R.string.themes_opacity),
            alpha.floatValue,
            range = 0f..1f,
        ) {
            alpha.floatValue = it
            refreshHex(alpha, hue, saturation, brightness, hex)
        }

        // Hex field; a valid value updates the sliders
        NoExtractOutlinedTextField(
            value = hex.value,
            onValueChange = {
                hex.value = it
                parseHex(it)?.let { parsed ->
                    val hsv = FloatArray(3)
                    // colorToHSV gives hue in degrees and saturation and value from 0 to 1,
                    // matching the slider ranges; for example 0xFFFF0000 yields hue 0, saturation
                    // 1, value 1.
                    AndroidColor.colorToHSV(parsed, hsv)
                    hue.floatValue = hsv[0]
                    saturation.floatValue = hsv[1]
                    brightness.floatValue = hsv[2]
                    // The alpha byte is scaled into the slider's 0 to 1 range, so 0x80 gives 128 /
                    // 255, about 0.502. refreshHex is not called here, so the text stays exactly
                    // as typed.
                    alpha.floatValue = AndroidColor.alpha(parsed) / 255f
                }
            },
            label = { Text("Hex") },
            isError = parseHex(hex.value) == null,
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
