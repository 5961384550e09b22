/*
 * Renders one Material tab per entry of the given enum entries. The tab whose entry equals
 * selectedTab is marked selected, and clicks are passed to onSelect. Each tab passes one
 * interaction source to both the Tab and its focus ring, so the ring follows that tab's own focus
 * and press state.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.jalmetra.R
import app.jalmetra.ui.component.focusRing

import kotlin.enums.EnumEntries

@Composable
internal fun ManageModsTabRow(
    tabs: EnumEntries<ManageModsTab>,
    selectedTab: ManageModsTab,
    onSelect: (ManageModsTab) -> Unit,
    compact: Boolean,
) {
    for (item in tabs) {
        // remember here is keyed by call position in the loop, so each tab keeps its interaction
        // source across recompositions only while the entries keep the same order.
        val tabInteractionSource = remember { MutableInteractionSource() }
        Tab(
            selected = item == selectedTab,
            onClick = { onSelect(item) },
            modifier = Modifier
                .focusRing(
                    interactionSource = tabInteractionSource,
                    shape = RectangleShape,
                    2.dp,
                ),
            interactionSource = tabInteractionSource,
            text = {
                Text(
                    text = when (item) {
                        ManageModsTab.IMPORT -> stringResource(R.string.nexus_tab_import)
                        ManageModsTab.MODS -> stringResource(R.string.nexus_tab_mods)
                        // Only the placement label depends on compact: when compact is true the
                        // short string is used, and the other three labels ignore it.
                        ManageModsTab.PLACEMENT -> if (compact) {
                            stringResource(R.string.nexus_tab_placement_short)
                        } else {
                            stringResource(R.string.nexus_tab_placement)
                        }
                        ManageModsTab.ISSUES -> stringResource(R.string.nexus_tab_issues)
                    },
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            },
        )
    }
}
