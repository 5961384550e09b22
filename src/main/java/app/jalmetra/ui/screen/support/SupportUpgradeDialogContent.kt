/*
 * Renders the upgrade dialog's content in one of two layouts: a side-by-side row when the screen
 * is landscape and the phase is "checkout", and a stacked column otherwise. Both layouts pass the
 * same values and callbacks to UpgradeBody and end with UpgradeCancel. All dialog state is held in
 * MutableState holders owned by the caller. This function reads them during composition and writes
 * some of them back through the openAccount and retryCheckout callbacks.
 */
package app.jalmetra.ui.screen.support

import android.content.Context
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
import androidx.compose.ui.unit.dp
import app.jalmetra.billing.PlayBilling
import app.jalmetra.ui.component.dialog.openAccountUrl

/**
 * The phase holder is compared against "checkout" to choose the layout, and retryCheckout sets it
 * to "choose". Writes to any holder recompose this function and can switch the layout.
 */
@Composable
internal fun SupportUpgradeDialogContent(
    landscape: Boolean,
    phase: MutableState<String>,
    checkoutUrl: MutableState<String>,
    cancelFocus: FocusRequester,
    onDismiss: () -> Unit,
    reason: String,
    showBasic: Boolean,
    playEnabled: Boolean,
    onSignIn: () -> Unit,
    onConnectDiscord: () -> Unit,
    firstFocus: FocusRequester,
    choose: (String) -> Unit,
    context: Context,
    manage: () -> Unit,
    noBrowser: MutableState<Boolean>,
    guestExpired: MutableState<Boolean>,
    guestDeviceCode: MutableState<String>,
    playUnavailable: MutableState<Boolean>,
    playPlans: MutableState<List<PlayBilling.Plan>?>,
    signedIn: MutableState<Boolean>,
    discordLinked: MutableState<Boolean>,
    portalMessage: MutableState<Int?>,
) {
    // In landscape the checkout QR code sits beside the text instead of above it.
    if (landscape && phase.value == "checkout") {
        Row(
            modifier = Modifier.padding(24.dp),
            horizontalArrangement = Arrangement.spacedBy(24.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CheckoutQr(checkoutUrl.value, 180.dp)
            Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                // With weight(1f, fill = false) the scrollable text shrinks to its content but
                // never takes more than the space left under the QR-width row. Long text scrolls
                // instead of pushing the cancel control out of view.
                Column(
                    modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // When playEnabled is false, playPlans is passed as null. When it is true, a
                    // null holder is turned into an empty list by orEmpty. onSignIn is passed only
                    // while signed out, and onConnectDiscord only while signed in without a linked
                    // Discord account. openAccount opens the checkoutUrl value current at click
                    // time and sets noBrowser to true when openAccountUrl returns false.
                    // retryCheckout clears the Play error and plans before returning the phase to
                    // "choose".
                    UpgradeBody(
                        phase = phase.value,
                        reason = reason,
                        showBasic = showBasic,
                        noBrowser = noBrowser.value,
                        guestExpired = guestExpired.value,
                        hasGuestCode = guestDeviceCode.value.isNotEmpty(),
                        playUnavailable = playUnavailable.value,
                        playPlans = if (playEnabled) playPlans.value.orEmpty() else null,
                        onSignIn = if (signedIn.value) null else onSignIn,
                        onConnectDiscord = if (signedIn.value && !discordLinked.value) onConnectDiscord else null,
                        portalMessageRes = portalMessage.value,
                        firstButtonFocus = firstFocus,
                        choose = choose,
                        openAccount = { noBrowser.value = !openAccountUrl(context, checkoutUrl.value) },
                        manage = manage,
                        retryCheckout = {
                            playUnavailable.value = false
                            playPlans.value = null
                            phase.value = "choose"
                        },
                    )
                }
                // UpgradeCancel sits outside the scrolling column, so it stays visible however
                // long the body gets.
                UpgradeCancel(phase.value, cancelFocus, onDismiss)
            }
        }
    } else {
        Column(
            modifier = Modifier.fillMaxWidth().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Here too, fill = false caps the scroll area so the UpgradeCancel below it keeps its
            // space.
            Column(
                modifier = Modifier.fillMaxWidth().weight(1f, fill = false).verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                if (phase.value == "checkout") {
                    // In portrait the QR is inside the scroll area and scrolls with the text. It
                    // is also larger than the 180.dp used in landscape.
                    CheckoutQr(checkoutUrl.value, 200.dp)
                    Spacer(modifier = Modifier.height(16.dp))
                }
                // These arguments duplicate the landscape call above. A change to one call needs
                // the same change in the other, or the two layouts will behave differently.
                UpgradeBody(
                    phase = phase.value,
                    reason = reason,
                    showBasic = showBasic,
                    noBrowser = noBrowser.value,
                    guestExpired = guestExpired.value,
                    hasGuestCode = guestDeviceCode.value.isNotEmpty(),
                    playUnavailable = playUnavailable.value,
                    playPlans = if (playEnabled) playPlans.value.orEmpty() else null,
                    onSignIn = if (signedIn.value) null else onSignIn,
                    onConnectDiscord = if (signedIn.value && !discordLinked.value) onConnectDiscord else null,
                    portalMessageRes = portalMessage.value,
                    firstButtonFocus = firstFocus,
                    choose = choose,
                    openAccount = { noBrowser.value = !openAccountUrl(context, checkoutUrl.value) },
                    manage = manage,
                    retryCheckout = {
                        playUnavailable.value = false
                        playPlans.value = null
                        phase.value = "choose"
                    },
                )
            }
            UpgradeCancel(phase.value, cancelFocus, onDismiss)
        }
    }
}
