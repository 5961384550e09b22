package app.jalmetra.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.jalmetra.data.BootAdItem
import app.jalmetra.data.forLocale
import app.jalmetra.utils.LaunchSkip

import com.skydoves.landscapist.ImageOptions
import com.skydoves.landscapist.coil.CoilImage

/**
 * The screen shown over everything while a game boots: the game's art ([heroImageUrl]), what the
 * launch is doing ([status]) and how far it is ([progress] in 0..1; any other value shows a
 * running bar without an end). While the launch offers a skip ([LaunchSkip]) a skip button shows;
 * an [ad] for another game shows as a card the player can put away.
 */
@Composable
fun BootingSplash(
    visible: Boolean,
    status: String = "",
    progress: Float = -1f,
    heroImageUrl: String? = null,
    ad: BootAdItem? = null,
) {
    AnimatedVisibility(visible = visible, enter = fadeIn(), exit = fadeOut()) {
        Box(modifier = Modifier.fillMaxSize().background(Color(0xFF101418))) {
            if (heroImageUrl != null) {
                CoilImage(
                    imageModel = { heroImageUrl },
                    modifier = Modifier.fillMaxSize(),
                    imageOptions = ImageOptions(contentScale = ContentScale.Crop, alpha = 0.4f),
                    loading = ComposableSingletonsBootingSplashKt.`lambda-1474416391`,
                )
            }
            Column(
                modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Put away for this splash only; the next ad shows again.
                var adDismissed by remember(ad) { mutableStateOf(false) }
                if (ad != null && !adDismissed) {
                    BootAdCard(ad = ad, onDismiss = { adDismissed = true })
                }
                if (status.isNotEmpty()) {
                    Text(text = status, color = Color.White, textAlign = TextAlign.Center)
                    Spacer(modifier = Modifier.height(12.dp))
                }
                if (progress in 0f..1f) {
                    LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
                } else {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
            }
            val skip by LaunchSkip.action.collectAsState()
            skip?.let { onSkip ->
                SplashSkipButton(onSkip = onSkip, modifier = Modifier.align(Alignment.TopEnd).padding(16.dp))
            }
        }
    }
}

/** The splash's skip button: "Skip" with a skip icon, on the dark splash. */
@Composable
fun SplashSkipButton(onSkip: () -> Unit, modifier: Modifier = Modifier) {
    TextButton(
        onClick = onSkip,
        modifier = modifier,
        content = ComposableSingletonsBootingSplashKt.`lambda-1327281780`,
    )
}

/** The card of [ad]: its art, name and description, closed by its close icon or "Not now". */
@Composable
private fun BootAdCard(ad: BootAdItem, onDismiss: () -> Unit) {
    val context = LocalContext.current
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surface,
        modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
    ) {
        Column {
            Box {
                CoilImage(
                    imageModel = { ad.heroUrl },
                    modifier = Modifier.fillMaxWidth().height(140.dp),
                    imageOptions = ImageOptions(contentScale = ContentScale.Crop),
                    loading = ComposableSingletonsBootingSplashKt.`lambda-1803958168`,
                )
                IconButton(
                    onClick = onDismiss,
                    modifier = Modifier.align(Alignment.TopEnd),
                    content = ComposableSingletonsBootingSplashKt.`lambda-1860606034`,
                )
            }
            Column(modifier = Modifier.padding(16.dp)) {
                Text(text = ad.name.forLocale(context).orEmpty(), style = MaterialTheme.typography.titleMedium)
                Text(text = ad.description.forLocale(context).orEmpty(), style = MaterialTheme.typography.bodyMedium)
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = onDismiss, content = ComposableSingletonsBootingSplashKt.`lambda-1178826025`)
                }
            }
        }
    }
}
