/*
 * Draws fading white circles at points held in a shared list; a keyed effect per point animates
 * its alpha to zero and then removes it, while the canvas reads those alphas.
 */
package app.jalmetra.ui.component

import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

@Composable
fun ClickHighlightOverlay(
    points: SnapshotStateList<HighlightPoint>,
) {
    // Fade each point out over 300ms, then remove it from the list.
    DisposableEffect(Unit) {
        // Cancelled fades never remove their points, so the list is emptied when the overlay
        // leaves composition.
        onDispose { points.clear() }
    }
    points.toList().forEach { point ->
        key(point) {
            LaunchedEffect(point) {
                point.alpha.animateTo(0f, animationSpec = tween(durationMillis = 300))
                points.remove(point)
            }
        }
    }

    Canvas(modifier = Modifier.fillMaxSize()) {
        points.toList().forEach { p ->
            if (p.alpha.value <= 0f) return@forEach
            drawCircle(
                color = Color.White.copy(alpha = p.alpha.value),
                radius = 24f,
                center = Offset(p.x, p.y),
            )
        }
    }
}
