package app.jalmetra.ui.screen.support

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import app.jalmetra.R
import app.jalmetra.api.AccountApi
import app.jalmetra.api.ApiResult
import app.jalmetra.api.PendingCheckout
import app.jalmetra.billing.PlayBilling
import app.jalmetra.ui.util.SnackbarManager

/**
 * The paid-path checkout: when Play Billing is enabled, buy through Play Billing;
 * otherwise present the web checkout.
 */
internal suspend fun chooseCheckout(
    useGooglePlay: Boolean,
    context: Context,
    onPlanChanged: () -> Unit,
    onSignIn: (() -> Unit)?,
    tierId: String,
    playPlans: MutableState<List<PlayBilling.Plan>?>,
    phase: MutableState<String>,
    isConnected: MutableState<Boolean>,
    onPlanChangedState: State<() -> Unit>,
    onDismissState: State<() -> Unit>,
    checkoutUrl: MutableState<String>,
    guestDeviceCode: MutableState<String>,
) {
    if (!useGooglePlay) {
        // Signed-out users get a guest checkout bound to a device code; signed-in users
        // get the account checkout.
        if (!isConnected.value) {
            when (val g = AccountApi.createGuestCheckout(tierId)) {
                is ApiResult.Success -> {
                    checkoutUrl.value = g.data.url
                    PendingCheckout.begin(g.data.start)
                    guestDeviceCode.value = g.data.start.deviceCode
                    phase.value = "checkout"
                }
                else -> { phase.value = "failed" }
            }
            return
        }
        // A 409 here means the account already holds a subscription, so it lands in "subscribed"
        // instead of "failed".
        when (val r = AccountApi.createCheckout(tierId)) {
            is ApiResult.Success -> { checkoutUrl.value = r.data; phase.value = "checkout" }
            is ApiResult.HttpError -> phase.value = if (r.code == 409) "subscribed" else "failed"
            is ApiResult.NetworkError -> phase.value = "failed"
        }
        return
    }
    // A null playPlans, no plan for tierId, or no Activity to host the billing flow all end in
    // "failed" with no purchase attempted.
    val plan = playPlans.value?.firstOrNull { it.tier == tierId }
    val activity = context.findActivity()
    if (plan == null || activity == null) {
        phase.value = "failed"
        return
    }
    when (PlayBilling.purchase(activity, plan)) {
        is PlayBilling.PurchaseOutcome.Success -> {
            if (!isConnected.value) {
                // Not signed in: report the plan as active, refresh the plan state and
                // route to sign-in (or dismiss when no sign-in handler is given).
                SnackbarManager.show(context.getString(R.string.support_plan_active))
                // Read through State at call time, so the latest callbacks run after the suspended
                // purchase returns.
                onPlanChangedState.value()
                (onSignIn ?: onDismissState.value)()
            } else {
                // Signed in: reconcile the purchase into the entitlement right away.
                AccountApi.syncPlay()
                // onPlanChanged runs whatever syncPlay returns.
                onPlanChanged()
            }
        }
        // Cancelling returns to the plan choice rather than reporting a failure.
        PlayBilling.PurchaseOutcome.Cancelled -> phase.value = "choose"
        is PlayBilling.PurchaseOutcome.Failed -> phase.value = "failed"
    }
}
