package app.jalmetra.billing

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import app.jalmetra.PrefManager
import app.jalmetra.R
import app.jalmetra.api.AccountApi
import app.jalmetra.api.ApiResult
import app.jalmetra.optimize.OptimizeController

/**
 * Membership and billing state as the UI sees it: whether the person is a member, which plan key
 * applies, and whether the one-time AI-optimize trial is still available.
 *
 * The answers are derived from the state PrefManager, AccountApi and PlayBilling own.
 */
object Membership {
    /** Whether plans have been requested yet. */
    val plansRequested: MutableState<Boolean> = mutableStateOf(false)

    /** Tiers that count as paid membership. */
    private val PAID_TIERS = setOf("basic", "pro", "patron")

    /** True if `tier` is a paid tier. */
    fun isPaidTier(tier: String?): Boolean = tier in PAID_TIERS

    /** True if the account has a paid tier or Play reports an active plan. */
    fun isMember(): Boolean =
        isPaidTier(AccountApi.account.value?.tier) || PlayBilling.hasActivePlan.value

    /**
     * The pitch line. Names the monthly price of the basic plan when Play is enabled and that price
     * is known; otherwise the default message.
     */
    fun pitchMessage(context: Context): String {
        // The price comes from the cached "basic" plan only. Other tiers never feed the pitch
        // line.
        val monthly = PlayBilling.cachedPlans.value.firstOrNull { it.tier == "basic" }?.price
        return if (monthly != null && PlayBilling.enabled(context)) {
            context.getString(R.string.main_thank_you_message_play, monthly)
        } else {
            context.getString(R.string.main_thank_you_message)
        }
    }

    /** Whether the tier is known: the person is signed out, or the account has loaded. */
    fun tierKnown(): Boolean =
        !PrefManager.jalmeTraSignedIn.value || AccountApi.account.value != null

    /** Whether the pitch may show: the tier is known, the person is not a member and has not tipped. */
    fun canPitch(): Boolean = tierKnown() && !isMember() && !PrefManager.tipped

    /** Plan key for optimize caching/purchase intent, or null while signed-in tier is unknown. */
    fun planKey(): String? = when {
        // A signed-out user has no account loaded, so the key falls through to "none". It is null
        // only while a signed-in account is still loading.
        !tierKnown() -> null
        else -> AccountApi.account.value?.tier ?: "none"
    }

    // ---- AI optimize: the one-time trial -----------------------------------

    /**
     * Whether the free AI-optimize trial should be offered:
     *  - a member already has the feature;
     *  - signed-out users are assumed to still have the trial;
     *  - a signed-in non-member is offered it if the account reports the trial as available.
     */
    fun aiTrialOffered(): Boolean = when {
        // Members are checked first, so they are never offered the trial, even if the account
        // reports it as available.
        isMember() -> false
        !PrefManager.jalmeTraSignedIn.value -> true
        else -> AccountApi.account.value?.trialAvailable == true
    }

    /**
     * True if a signed-in, loaded, non-member account has used up its free AI-optimize trial.
     * False while signed out or before the account has loaded.
     */
    fun aiTrialUsed(): Boolean =
        PrefManager.jalmeTraSignedIn.value &&
            AccountApi.account.value?.let { it.trialAvailable.not() && !isMember() } == true

    /**
     * The account's AI plan: "none" while signed out, "unknown" before the account has loaded or
     * for an unrecognised tier, otherwise "pro", "basic", "trial_available" or "trial_used".
     */
    fun aiPlan(): String {
        if (!PrefManager.jalmeTraSignedIn.value) return "none"
        val account = AccountApi.account.value ?: return "unknown"
        // "patron" and "pro" share the "pro" plan. A "none" tier splits on whether the trial is
        // still available.
        return when (account.tier) {
            "patron", "pro" -> "pro"
            "basic" -> "basic"
            "none" -> if (account.trialAvailable) "trial_available" else "trial_used"
            else -> "unknown"
        }
    }

    /** Re-derive membership and AI trial from the server. */
    suspend fun refresh() {
        // Play is refreshed whether or not the person is signed in, so hasActivePlan stays current
        // for signed-out users.
        PlayBilling.refresh()
        if (AccountApi.loadSignedInState()) {
            val account = AccountApi.fetchAccount()
            // The account is linked only after a successful fetch. On failure, the previously
            // loaded account stays in place.
            if (account is ApiResult.Success) PlayBilling.linkAccount(account.data.id)
        }
        // While the signed-in tier is still unknown, planKey is null and OptimizeController is not
        // told about a plan.
        planKey()?.let(OptimizeController::onPlanRefreshed)
    }
}
