package app.jalmetra.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import app.jalmetra.ui.data.GameCardStats

/** The stats worth showing: counts above zero, a known frame rate and session length. */
internal fun statEntries(stats: GameCardStats): List<StatEntry> = buildList {
    if (stats.runsGpu > 0) add(StatEntry(Icons.Filled.PlayArrow, stats.runsGpu.toString()))
    if (stats.reviewsDevice > 0) add(StatEntry(Icons.Filled.PhoneAndroid, stats.reviewsDevice.toString()))
    if (stats.reviewsGpu > 0) add(StatEntry(Icons.Filled.Memory, stats.reviewsGpu.toString()))
    stats.fps?.takeIf { it > 0 }?.let { add(StatEntry(Icons.Filled.Speed, "$it fps")) }
    stats.sessionSec?.takeIf { it > 0 }?.let { add(StatEntry(Icons.Filled.Timer, sessionText(it))) }
}

/** "45m" under an hour, else "2h 5m". */
private fun sessionText(seconds: Int): String {
    val minutes = seconds / 60
    return if (minutes < 60) "${minutes.coerceAtLeast(1)}m" else "${minutes / 60}h ${minutes % 60}m"
}

/**
 * A game's community stats as icon and value pairs in [color]: runs on this GPU, reviews from
 * this device and GPU, typical frame rate and session length. [large] draws them at body size
 * instead of label size. Nothing shows without stats.
 */
@Composable
fun GameStatsRow(
    stats: GameCardStats?,
    color: Color,
    modifier: Modifier = Modifier,
    large: Boolean = false,
) {
    val entries = stats?.let { statEntries(it) }.orEmpty()
    if (entries.isEmpty()) return
    val style = if (large) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.labelMedium
    val iconSize = if (large) 16.dp else 12.dp
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(if (large) 12.dp else 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        for (entry in entries) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(entry.icon, contentDescription = null, tint = color, modifier = Modifier.size(iconSize))
                Spacer(Modifier.width(3.dp))
                Text(text = entry.value, style = style, color = color, maxLines = 1)
            }
        }
    }
}
