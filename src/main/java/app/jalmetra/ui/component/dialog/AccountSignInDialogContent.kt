/*
 * Lays out the sign-in dialog body in one of two arrangements picked by the landscape flag. Both
 * show the same three pieces: SignInHeader with the hero and benefits slots, SignInQrPanel and
 * SignInBody. Only their order, the QR size and the alignment differ. Both MutableState values are
 * read inside invoke, so writes to them elsewhere recompose this content with the new values.
 * Focus requesters and callbacks go straight to SignInBody.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.unit.dp

internal class AccountSignInDialogContent(
    private val landscape: Boolean,
    private val state: MutableState<String>,
    private val hero: @Composable () -> Unit,
    private val benefits: @Composable ColumnScope.() -> Unit,
    private val reason: String,
    private val hasPrimary: Boolean,
    private val primaryFocus: FocusRequester,
    private val cancelFocus: FocusRequester,
    private val onPrimary: () -> Unit,
    private val onDismiss: () -> Unit,
    private val noBrowser: MutableState<Boolean>,
) {

    @Composable
    fun invoke() {
        // In landscape, the QR panel sits at the left at 180dp, and the header and body share a
        // scrolling column beside it.
        if (landscape) {
            Row(
                modifier = Modifier.padding(24.dp),
                horizontalArrangement = Arrangement.spacedBy(24.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SignInQrPanel(state.value, qrDimension = 180.dp)
                // weight(1f) gives this column the row width left after the fixed QR panel and the
                // 24dp gap, and verticalScroll lets tall text scroll without growing the row.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    SignInHeader(hero = hero, benefits = benefits)
                    SignInBody(
                        state = state.value,
                        reason = reason,
                        noBrowser = noBrowser.value,
                        hasPrimary = hasPrimary,
                        primaryFocus = primaryFocus,
                        cancelFocus = cancelFocus,
                        onPrimary = onPrimary,
                        onDismiss = onDismiss,
                    )
                }
            }
        } else {
            // In portrait, everything stacks centred in one scrolling column; because padding
            // follows verticalScroll, the 24dp inset scrolls with the content.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                SignInHeader(hero = hero, benefits = benefits)
                // Here the QR panel follows the header and gets 200dp, against 180dp ahead of the
                // header in landscape.
                SignInQrPanel(state.value, qrDimension = 200.dp)
                // The column has no spacedBy, so this gap alone separates the QR panel from the
                // body.
                Spacer(Modifier.height(16.dp))
                SignInBody(
                    state = state.value,
                    reason = reason,
                    noBrowser = noBrowser.value,
                    hasPrimary = hasPrimary,
                    primaryFocus = primaryFocus,
                    cancelFocus = cancelFocus,
                    onPrimary = onPrimary,
                    onDismiss = onDismiss,
                )
            }
        }
    }
}
