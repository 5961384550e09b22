package app.jalmetra.ui.screen.support

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import app.jalmetra.api.AccountApi
import app.jalmetra.api.ApiResult
import app.jalmetra.billing.Membership

/**
 * Reloads the account after returning from checkout and reports an activated plan
 * when the tier changed to a paid one.
 */
internal suspend fun observeAccountTier(
    currentOnCheckoutReturn: State<() -> Unit>,
    startTier: MutableState<String?>,
    planActive: () -> Unit,
) {
    val result = AccountApi.fetchAccount()
    // Runs once the fetch has finished, whether it succeeded or failed.
    currentOnCheckoutReturn.value()
    if (result is ApiResult.Success) {
        val tierNow = result.data.tier
        val tier0 = startTier.value
        // Comparing with the starting tier keeps an account that was already paid from reporting
        // activation again.
        if (tierNow != tier0 && Membership.isPaidTier(tierNow)) {
            planActive()
        }
    }
}
