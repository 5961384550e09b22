/*
 * Shows the Gamescope controls for one container and applies each change right away. Saved values
 * are read from the container's string extras, and reading them is keyed on the container id.
 * Every control follows the same order: update its Compose state, write the extra, call saveData,
 * then send the new value through GamescopeCommandQueue. ReShade is the exception and calls
 * JalmeTraDrm directly. A one-second poll of the native display info supplies a feature mask,
 * which decides whether SGSR and the Look section are offered, while the ReShade list comes once
 * from a JSON index in the app's files directory.
 */
package app.jalmetra.ui.component.quickMenus

import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.jalmetra.R
import app.jalmetra.display.JalmeTraDrm
import app.jalmetra.display.GamescopeCommandQueue
import app.jalmetra.display.GamescopeFeature
import app.jalmetra.display.GamescopeLook
import app.jalmetra.display.GamescopeScalingFilter
import app.jalmetra.display.GamescopeScalingMode
import app.jalmetra.ui.component.QuickMenuAdjustmentRow
import app.jalmetra.ui.component.QuickMenuChoiceChip
import app.jalmetra.ui.component.QuickMenuSectionHeader
import app.jalmetra.ui.component.QuickMenuTickSlider
import app.jalmetra.ui.component.ScreenEffectToggleRow
import app.jalmetra.ui.component.SelectorMenuItem
import app.jalmetra.ui.component.SelectorRow
import app.jalmetra.ui.theme.PluviaTheme
import com.caltania.container.Container
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONException
import java.io.File

/**
 * The SteamOS scaling filters, always offered.
 */
private val STEAMOS_SCALING_FILTERS = listOf(
    GamescopeScalingFilter.LINEAR,
    GamescopeScalingFilter.NEAREST,
    GamescopeScalingFilter.PIXEL,
    GamescopeScalingFilter.FSR,
    GamescopeScalingFilter.NIS,
)

/** The filter set offered in the menu for the given [advertisedMask].
 *
 * The SteamOS filters are always offered; SGSR is added only when its feature bit is set. */
private fun qamScalingFilters(advertisedMask: Int): List<GamescopeScalingFilter> = buildList {
    // The SteamOS filters come first, so their slider positions stay the same whether or not SGSR
    // is appended at the end.
    addAll(STEAMOS_SCALING_FILTERS)
    if (GamescopeFeature.advertised(advertisedMask, GamescopeFeature.SGSR_FILTER)) {
        add(GamescopeScalingFilter.SGSR)
    }
}

/**
 * Takes the first ';'-separated field that starts with "features=" and parses the rest as hex,
 * with an optional "0x" prefix; for example "mode=x;features=0x1f" gives 31. A missing field, a
 * non-hex value or one too large for Int (such as 0x80000000) gives 0.
 */
private fun advertisedMask(debugString: String): Int =
    debugString
        .split(';')
        .firstOrNull { it.startsWith("features=") }
        ?.substringAfter('=')
        ?.removePrefix("0x")
        ?.toIntOrNull(16)
        ?: 0

/** Installed ReShade effects, read from the cached shader index. */
private fun installedReshadeEffects(context: Context): List<ReshadeEffect> {
    // A missing index file gives an empty list, and with an empty list the ReShade section is not
    // shown at all.
    val indexFile = File(context.filesDir, "reshade/all_shaders.json")
    if (!indexFile.isFile) return emptyList()
    return try {
        // The whole file is parsed as one top-level array; a malformed file or a non-array root
        // throws JSONException and yields an empty list.
        val array = JSONArray(indexFile.readText())
        (0 until array.length()).mapNotNull { index ->
            val entry = array.optJSONObject(index) ?: return@mapNotNull null
            // Non-object entries and entries with no path or an empty path are dropped, because
            // the path is what gets stored and sent as the active effect.
            val path = entry.optString("path")
            if (path.isEmpty()) return@mapNotNull null
            // If there is no "name" field, the path doubles as the label.
            ReshadeEffect(path, entry.optString("name", path))
        }
    } catch (e: JSONException) {
        emptyList()
    }
}

/**
 * Controls-menu "GameScope" tab: scaling mode, scaling filter, sharpness, look and ReShade
 * settings for the given container, applied live and saved to the container.
 */
@Composable
fun GamescopeQuickMenuTab(
    container: Container?,
    scrollState: ScrollState,
    requester: FocusRequester? = null,
    modifier: Modifier = Modifier,
) {
    val theme = PluviaTheme.colors
    // Poll the native display info every second so the advertised features stay current.
    val infoDebugString = remember { mutableStateOf(JalmeTraDrm.nativeDisplayInfo()) }
    // This loop lives as long as the tab is in composition and is cancelled at the delay when the
    // tab leaves. Each new string recomposes whatever reads the mask.
    LaunchedEffect(Unit) {
        while (true) {
            infoDebugString.value = JalmeTraDrm.nativeDisplayInfo()
            delay(1_000)
        }
    }
    // This is recomputed on every recomposition from the latest polled string, so the filter list
    // and the Look section can appear or vanish while the tab is open.
    val advertised = advertisedMask(infoDebugString.value)
    val containerId = container?.id

    // Keyed on the container so switching containers reloads that container's saved values.
    val scalingFilter = remember(containerId) {
        // Whenever fromId yields null, LINEAR is used.
        mutableStateOf(
            GamescopeScalingFilter.fromId(container?.getExtra("gamescopeScalingFilter", ""))
                ?: GamescopeScalingFilter.LINEAR,
        )
    }
    val scalingSharpness = remember(containerId) {
        // A non-numeric value falls back to 5, and any number is clamped to 0..5; for example "9"
        // becomes 5 and "-2" becomes 0.
        mutableIntStateOf(
            (container?.getExtra("gamescopeScalingSharpness", "5")?.toIntOrNull() ?: 5)
                .coerceIn(0, 5),
        )
    }
    val look = remember(containerId) {
        // An empty stored look becomes null, and null is later shown as OFF.
        mutableStateOf(
            container?.getExtra("gamescopeLook", "")?.takeIf { it.isNotEmpty() }
                ?.let(GamescopeLook::fromId),
        )
    }
    // Whenever fromId yields null, the mode falls back to DEFAULT.
    val scalingMode = remember(containerId) {
        mutableStateOf(
            GamescopeScalingMode.fromId(container?.getExtra("gamescopeScalingMode", ""))
                ?: GamescopeScalingMode.DEFAULT,
        )
    }
    // This state is not keyed on the container, so an open menu stays open across a container
    // switch.
    var lookMenuExpanded by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // The index file is read once while this composable stays in composition; effects added later
    // only show up after the tab is composed again.
    val install = remember { installedReshadeEffects(context) }
    val reshade = remember(containerId) {
        // An empty string means no ReShade effect is active.
        mutableStateOf(container?.getExtra("gamescopeReshade", "").orEmpty())
    }

    // Scrolling is driven by the caller's ScrollState, and focusGroup keeps controller focus
    // moving within this column.
    Column(
        modifier = modifier
            .verticalScroll(scrollState)
            .focusGroup(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Only this first slider gets the external requester, so focus entering the tab lands on
        // the scaling mode.
        QuickMenuTickSlider(
            title = stringResource(R.string.gamescope_scaling_mode),
            labels = GamescopeScalingMode.entries.map { stringResource(it.labelRes) },
            selected = GamescopeScalingMode.entries.indexOf(scalingMode.value).coerceAtLeast(0),
            color = theme.accentPurple,
            onSelect = { index ->
                val mode = GamescopeScalingMode.entries[index]
                scalingMode.value = mode
                container?.putExtra("gamescopeScalingMode", mode.id)
                container?.saveData()
                GamescopeCommandQueue.setScaler(mode)
            },
            modifier = Modifier.fillMaxWidth(),
            requester = requester,
        )

        Spacer(Modifier.height(8.dp))

        // The list is rebuilt from the mask on each pass. If SGSR is saved but not advertised,
        // indexOf returns -1 and is clamped to 0, so LINEAR is highlighted while the stored filter
        // stays SGSR. onSelect indexes this same list, so slider positions map onto it.
        val filters = qamScalingFilters(advertised)
        QuickMenuTickSlider(
            title = stringResource(R.string.gamescope_scaling_filter),
            labels = filters.map { stringResource(it.labelRes) },
            selected = filters.indexOf(scalingFilter.value).coerceAtLeast(0),
            color = theme.accentPurple,
            onSelect = { index ->
                val filter = filters[index]
                scalingFilter.value = filter
                container?.putExtra("gamescopeScalingFilter", filter.id)
                container?.saveData()
                GamescopeCommandQueue.setFilter(filter)
            },
            modifier = Modifier.fillMaxWidth(),
        )

        // The sharpness row exists only for filters that report usesSharpness; the stored
        // sharpness is kept even while the row is hidden.
        if (scalingFilter.value.usesSharpness) {
            Spacer(Modifier.height(8.dp))
            // fraction maps 0..5 onto 0..1, so 3 gives 0.6. At either end the clamped value is
            // unchanged, yet it is still written, saved and sent again.
            QuickMenuAdjustmentRow(
                label = stringResource(R.string.gamescope_scaling_sharpness),
                valueText = scalingSharpness.intValue.toString(),
                fraction = scalingSharpness.intValue / 5f,
                accentColor = theme.accentPurple,
                onDecrease = {
                    val value = (scalingSharpness.intValue - 1).coerceIn(0, 5)
                    scalingSharpness.intValue = value
                    container?.putExtra("gamescopeScalingSharpness", value.toString())
                    container?.saveData()
                    GamescopeCommandQueue.setSharpness(value)
                },
                onIncrease = {
                    val value = (scalingSharpness.intValue + 1).coerceIn(0, 5)
                    scalingSharpness.intValue = value
                    container?.putExtra("gamescopeScalingSharpness", value.toString())
                    container?.saveData()
                    GamescopeCommandQueue.setSharpness(value)
                },
            )
        }

        // Revert filter and sharpness to their defaults (Linear filter, sharpness of 5).
        Spacer(Modifier.height(8.dp))
        // Only the filter and the sharpness are reset; the scaling mode, the look and ReShade stay
        // as they are. The filter is saved and sent before the sharpness.
        QuickMenuChoiceChip(
            text = stringResource(R.string.gamescope_reset_default),
            selected = false,
            accentColor = theme.accentPurple,
            onClick = {
                val filter = GamescopeScalingFilter.LINEAR
                val sharpness = 5
                scalingFilter.value = filter
                container?.putExtra("gamescopeScalingFilter", filter.id)
                container?.saveData()
                GamescopeCommandQueue.setFilter(filter)
                scalingSharpness.intValue = sharpness
                container?.putExtra("gamescopeScalingSharpness", sharpness.toString())
                container?.saveData()
                GamescopeCommandQueue.setSharpness(sharpness)
            },
            modifier = Modifier.padding(horizontal = 8.dp).fillMaxWidth(),
        )

        // When the LOOK bit is not advertised, the section is hidden but the saved look is left
        // untouched.
        if (GamescopeFeature.advertised(advertised, GamescopeFeature.LOOK)) {
            Spacer(Modifier.height(8.dp))
            QuickMenuSectionHeader(stringResource(R.string.gamescope_look))
            // A null look, meaning none was saved or the saved id was not recognised, is shown as
            // OFF.
            val current = look.value ?: GamescopeLook.OFF
            SelectorRow(
                label = stringResource(current.labelRes),
                accentColor = theme.accentPurple,
                expanded = lookMenuExpanded,
                onExpandedChange = { lookMenuExpanded = it },
                modifier = Modifier.fillMaxWidth(),
                menuItems = { firstFocusRequester ->
                    GamescopeLook.entries.forEach { item ->
                        val selectable = item == current
                        // Only the item that matches the current look receives the requester that
                        // SelectorRow provides.
                        SelectorMenuItem(
                            accentColor = theme.accentPurple,
                            onClick = {
                                lookMenuExpanded = false
                                look.value = item
                                container?.putExtra("gamescopeLook", item.id)
                                container?.saveData()
                                GamescopeCommandQueue.setLook(item)
                            },
                            content = { Text(stringResource(item.labelRes)) },
                            requester = if (selectable) firstFocusRequester else null,
                        )
                    }
                },
            )
        }

        // ReShade effects; selecting the active effect again turns it off.
        if (install.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            QuickMenuSectionHeader(stringResource(R.string.gamescope_reshade))
            // At most one effect is shown as active, because reshade holds a single path.
            install.forEach { effect ->
                val active = effect.path == reshade.value
                // The handler ignores the toggle's boolean and decides from reshade.value instead.
                // Pressing the active effect stores "" and disables ReShade, while pressing any
                // other effect replaces the active one.
                ScreenEffectToggleRow(
                    label = effect.name,
                    enabled = active,
                    onCheckedChange = {
                        val next = if (effect.path == reshade.value) "" else effect.path
                        reshade.value = next
                        container?.putExtra("gamescopeReshade", next)
                        container?.saveData()
                        if (next.isEmpty()) JalmeTraDrm.nativeReshadeDisable()
                        else JalmeTraDrm.nativeReshadeSetEffect(next)
                    },
                )
            }
        }

        Spacer(Modifier.height(12.dp))
    }
}
