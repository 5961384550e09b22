/*
 * Lays out a scrollable content area and an actions area, side by side when landscape is true and
 * stacked otherwise. The caller owns contentScroll and contentKeys, and both are applied in either
 * orientation. The actions area scrolls with state remembered here.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun OptimizeCardLayoutContent(
    landscape: Boolean,
    contentKeys: Modifier,
    contentScroll: ScrollState,
    content: @Composable ColumnScope.() -> Unit,
    actions: @Composable ColumnScope.() -> Unit,
) {
    if (landscape) {
        Row(
            modifier = Modifier
                .padding(24.dp)
                .then(contentKeys),
            horizontalArrangement = Arrangement.spacedBy(24.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Weights of 1.2 to 1.0 give content 1.2/2.2, about 55%, of the row width left after
            // padding and the 24dp gap. With 300dp left, that is roughly 164dp for content and
            // 136dp for actions.
            Column(
                modifier = Modifier
                    .weight(1.2f)
                    .verticalScroll(contentScroll),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                content()
            }
            // Centred vertically beside the content. Its scroll state is remembered locally, so
            // callers cannot read or reset it.
            Column(
                modifier = Modifier
                    .weight(1.0f)
                    .align(Alignment.CenterVertically)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                actions()
            }
        }
    } else {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp)
                .then(contentKeys),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // fill = false lets short content wrap to its own height. Long content is capped to
            // the space left after the unweighted spacer and actions are measured, so the actions
            // stay in view and the content scrolls.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f, fill = false)
                    .verticalScroll(contentScroll),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                content()
            }
            Spacer(Modifier.height(20.dp))
            actions()
        }
    }
}
