/*
 * Holds composable lambdas as values of a Kotlin object, so each one is built once and then
 * reused. The private values call BootingSplash or SplashSkipButton with fixed arguments and act
 * as preview content. The public values provide pieces that other composables can take as
 * parameters: button row text, white icons, and empty loading slots for Coil images.
 */
package app.jalmetra.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.jalmetra.R
import app.jalmetra.data.BootAdItem
import app.jalmetra.data.FeaturedAction

import com.skydoves.landscapist.coil.CoilImageState

internal object ComposableSingletonsBootingSplashKt {
    // Preview content: splash with default arguments
    private val `lambda-359889642`: @Composable () -> Unit = {
        app.jalmetra.ui.components.BootingSplash(visible = true)
    }

    /**
     * Shows the splash with a status line and a progress of 0.5f, which falls inside the usual
     * 0..1 range.
     */
    private val `lambda-1234038199`: @Composable () -> Unit = {
        app.jalmetra.ui.components.BootingSplash(visible = true, status = "Loading game files...", progress = 0.5f)
    }

    /**
     * Row content that shows a string resource in the onSurface colour at 70% alpha, so it looks
     * dimmer than full-strength text.
     */
    val `lambda-1178826025`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.boot_ad_not_now),
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
        )
    }

    /**
     * Passes a BootAdItem whose name and description maps hold only an "en" entry, together with a
     * FeaturedAction, so the splash renders its ad content.
     */
    private val `lambda-796615277`: @Composable () -> Unit = {
        app.jalmetra.ui.components.BootingSplash(visible = true, status = "Booting...", ad = BootAdItem(packageName = "preview", heroUrl = "https://example.com/hero.jpg", name = mapOf("en" to "Whisk"), description = mapOf("en" to "A two-player platformer about shared movement."), action = FeaturedAction(type = "WISHLIST", url = "https://example.com", store = "Steam")))
    }

    /**
     * Row content that shows a second string resource in semibold.
     */
    val `lambda-1079121340`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.boot_ad_close_one),
            fontWeight = FontWeight.SemiBold,
        )
    }

    // Image loading placeholder that draws nothing
    val `lambda-1474416391`: @Composable BoxScope.(CoilImageState.Loading) -> Unit = { }

    /**
     * Places the skip text, a 4dp gap and an 18dp SkipNext icon in one row. The icon has a null
     * contentDescription, so only the text is announced.
     */
    val `lambda-1327281780`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.launch_skip),
            style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Medium),
        )
        Spacer(modifier = Modifier.width(4.dp))
        Icon(
            imageVector = Icons.Filled.SkipNext,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
    }

    /**
     * Passes a progress of -1f, which lies outside the 0..1 range used by the other splash
     * preview.
     */
    private val `lambda-301746059`: @Composable () -> Unit = {
        app.jalmetra.ui.components.BootingSplash(visible = true, status = "Preparing container...", progress = -1f)
    }

    /**
     * A second empty loading slot of the same type as the one above.
     */
    val `lambda-1803958168`: @Composable BoxScope.(CoilImageState.Loading) -> Unit = { }

    /**
     * Close icon tinted white, with a content description taken from a string resource.
     */
    val `lambda-1860606034`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = stringResource(id = R.string.boot_ad_close_cd),
            tint = Color.White,
        )
    }

    /**
     * AutoMirrored arrow, so the icon flips in right-to-left layouts.
     */
    val `lambda-1724803517`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(id = R.string.back),
            tint = Color.White,
        )
    }

    /**
     * Shows the skip button alone inside a padded Box with a fixed dark background.
     */
    private val `lambda-874567199`: @Composable () -> Unit = {
        Box(
            modifier = Modifier.background(Color(0xFF101418)).padding(24.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // onSkip is an empty lambda, so tapping the button here has no effect.
            app.jalmetra.ui.components.SplashSkipButton(onSkip = { })
        }
    }
}
