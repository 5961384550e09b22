package app.jalmetra.ui.screen.support

import android.content.Context

import androidx.compose.runtime.MutableState

import app.jalmetra.R
import app.jalmetra.api.AccountApi
import app.jalmetra.api.ApiResult
import app.jalmetra.ui.component.dialog.openAccountUrl

/**
 * "Manage subscription" flow: open the account portal URL and surface the
 * non-happy outcomes the user should act on rather than silently failing.
 */
internal suspend fun managePortal(context: Context, portalMessage: MutableState<Int?>) {
    when (val result = AccountApi.createPortal()) {
        is ApiResult.Success -> {
            // A URL that could not be opened still shows the failure message; null clears any
            // earlier one.
            portalMessage.value =
                if (openAccountUrl(context, result.data)) null
                else R.string.jalmetra_account_manage_subscription_failed
        }
        is ApiResult.HttpError -> {
            // A 409 shows the "no subscription" message instead of the generic failure.
            portalMessage.value =
                if (result.code == 409) R.string.jalmetra_account_manage_subscription_none
                else R.string.jalmetra_account_manage_subscription_failed
        }
        is ApiResult.NetworkError -> {
            portalMessage.value =
                R.string.jalmetra_account_manage_subscription_failed
        }
    }
}
