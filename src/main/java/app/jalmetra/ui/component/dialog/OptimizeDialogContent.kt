/*
 * Arranges the optimize dialog's four caller-supplied slots in one of two layouts. In landscape,
 * two side-by-side columns scroll on their own: header and goals on the left with mainScroll, and
 * details and footer on the right with sideScroll. In portrait, header, goals and details share
 * one scrolling column driven by mainScroll. The footer sits below that column, outside the
 * scroll, so it stays visible. The caller owns both ScrollStates, so scroll positions last across
 * recompositions.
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun optimizeDialogContent(
    landscape: Boolean,
    mainScroll: ScrollState,
    sideScroll: ScrollState,
    header: @Composable ColumnScope.() -> Unit,
    goals: @Composable ColumnScope.() -> Unit,
    details: @Composable ColumnScope.() -> Unit,
    footer: @Composable ColumnScope.() -> Unit,
) {
    if (landscape) {
        Row(
            modifier = Modifier.padding(24.dp),
            horizontalArrangement = Arrangement.spacedBy(24.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Column(
                modifier = Modifier
                    .weight(1.2f)
                    .verticalScroll(mainScroll),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                header()
                goals()
            }
            Column(
                modifier = Modifier
                    .weight(1.0f)
                    .verticalScroll(sideScroll),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                details()
                Spacer(modifier = Modifier.height(16.dp))
                footer()
            }
        }
        // Returning here keeps the portrait layout from also being emitted.
        return
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f, false)
                .verticalScroll(mainScroll),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            header()
            goals()
            Spacer(modifier = Modifier.height(16.dp))
            details()
            Spacer(modifier = Modifier.height(4.dp))
        }
        Spacer(modifier = Modifier.height(16.dp))
        footer()
    }
}
