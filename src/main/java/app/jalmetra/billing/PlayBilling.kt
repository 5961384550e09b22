/*
 * Wraps RevenueCat purchases for Google Play installs. init configures the SDK and registers a
 * listener; after that, refresh, plans, purchase, linkAccount and unlinkAccount do their work, and
 * each of them returns early when setup did not succeed. Every customer-info result, whether
 * pushed by the listener or returned from a call, passes through onCustomerInfo, which sets
 * hasActivePlan. hasActivePlan and cachedPlans are Compose state for the UI to observe. Coroutine
 * cancellation is rethrown, while other errors are logged.
 */
package app.jalmetra.billing

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import androidx.compose.runtime.mutableStateOf
import app.jalmetra.api.AccountApi
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.LogLevel
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.PurchaseParams
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesConfiguration
import com.revenuecat.purchases.PurchasesTransactionException
import com.revenuecat.purchases.awaitCustomerInfo
import com.revenuecat.purchases.awaitLogIn
import com.revenuecat.purchases.awaitLogOut
import com.revenuecat.purchases.awaitOfferings
import com.revenuecat.purchases.awaitPurchase
import com.revenuecat.purchases.awaitSyncPurchases
import com.revenuecat.purchases.interfaces.UpdatedCustomerInfoListener
import java.util.concurrent.CancellationException
import timber.log.Timber

object PlayBilling {
    /**
     * Cached installer check: null until the first isPlayInstall(context) call, then kept for the
     * life of the process.
     */
    private var playInstall: Boolean? = null

    /**
     * Keys are product ids with any suffix after ':' removed, so "gn_pro_monthly:monthly" maps to
     * "pro". Products missing from this map are never offered as plans.
     */
    private val PRODUCT_TIERS = mapOf(
        "gn_basic_monthly" to "basic",
        "gn_pro_monthly" to "pro",
    )

    val hasActivePlan = mutableStateOf(false)

    val cachedPlans = mutableStateOf<List<Plan>>(emptyList())

    data class Plan(val tier: String, val price: String, val pkg: Package)

    fun isPlayInstall(context: Context): Boolean {
        playInstall?.let { return it }
        // Uses getInstallSourceInfo on API 30 and later, and the deprecated call on older
        // versions. Any exception is treated as an unknown installer.
        val installer = try {
            val pm = context.packageManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                pm.getInstallSourceInfo(context.packageName).installingPackageName
            } else {
                @Suppress("DEPRECATION")
                pm.getInstallerPackageName(context.packageName)
            }
        } catch (e: Exception) {
            Timber.tag("PlayBilling").w(e, "Could not read the installer package")
            null
        }
        // Only the Play Store installer counts. A false result is cached too, so the check never
        // runs again.
        return (installer == "com.android.vending").also { playInstall = it }
    }

    /**
     * Returns false until the context overload has run, so it is only meaningful after init.
     */
    fun isPlayInstall(): Boolean = playInstall == true

    fun enabled(context: Context): Boolean = "goog_REVENUECAT_API_KEY".isNotEmpty() && isPlayInstall(context)

    fun init(app: Application) {
        // Fills the cache so the no-argument isPlayInstall answers correctly from now on.
        isPlayInstall(app)
        if (!enabled(app)) return
        try {
            Purchases.logLevel = LogLevel.WARN
            Purchases.configure(
                PurchasesConfiguration.Builder(app, "goog_REVENUECAT_API_KEY").build(),
            )
            // Set after configure, because sharedInstance is only usable once the SDK is
            // configured.
            Purchases.sharedInstance.updatedCustomerInfoListener =
                UpdatedCustomerInfoListener { onCustomerInfo(it) }
            // Becomes true only if configure and the listener setup both succeed. It is volatile
            // so coroutines on other threads see the write.
            configured = true
        } catch (e: Exception) {
            Timber.tag("PlayBilling").e(e, "RevenueCat setup failed")
        }
    }

    @Volatile
    private var configured = false

    private fun onCustomerInfo(info: CustomerInfo) {
        // Any active subscription counts, whatever its tier.
        hasActivePlan.value = info.activeSubscriptions.isNotEmpty()
    }

    suspend fun refresh() {
        if (!configured) return
        try {
            onCustomerInfo(Purchases.sharedInstance.awaitCustomerInfo())
            // A failure while loading plans is logged by the same handler.
            plans()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.tag("PlayBilling").w(e, "Customer info refresh failed")
        }
    }

    /**
     * Unlike the other calls, errors here are not caught, so callers other than refresh must
     * handle them.
     */
    suspend fun plans(): List<Plan> {
        if (!configured) return emptyList()
        val offerings = Purchases.sharedInstance.awaitOfferings()
        val packages = offerings.all.values.flatMap { it.availablePackages }
        val plans = packages.mapNotNull { pkg ->
            val tier = PRODUCT_TIERS[pkg.product.id.substringBefore(':')] ?: return@mapNotNull null
            Plan(tier, pkg.product.price.formatted, pkg)
        }.distinctBy { it.tier }
        cachedPlans.value = plans
        return plans
    }

    sealed class PurchaseOutcome {
        data object Success : PurchaseOutcome()
        data object Cancelled : PurchaseOutcome()
        data class Failed(val message: String) : PurchaseOutcome()
    }

    suspend fun purchase(activity: Activity, plan: Plan): PurchaseOutcome {
        if (!configured) return PurchaseOutcome.Failed("Play billing is not available")
        return try {
            val result = Purchases.sharedInstance.awaitPurchase(
                PurchaseParams.Builder(activity, plan.pkg).build(),
            )
            // Updates hasActivePlan at once instead of waiting for the listener.
            onCustomerInfo(result.customerInfo)
            PurchaseOutcome.Success
        } catch (t: CancellationException) {
            throw t
        } catch (t: PurchasesTransactionException) {
            // A user-dismissed purchase gives Cancelled and is not logged.
            if (t.userCancelled) {
                PurchaseOutcome.Cancelled
            } else {
                Timber.tag("PlayBilling").w(t, "Purchase failed")
                PurchaseOutcome.Failed(t.message ?: "Purchase failed")
            }
        } catch (t: Exception) {
            Timber.tag("PlayBilling").w(t, "Purchase failed")
            PurchaseOutcome.Failed(t.message ?: "Purchase failed")
        }
    }

    /**
     * Logs in as userId. If no plan is active, it then syncs purchases made on this device.
     * AccountApi.syncPlay is called only when a plan is active. A failed login stops before any of
     * these steps.
     */
    suspend fun linkAccount(userId: String) {
        if (!configured || userId.isEmpty()) return
        try {
            onCustomerInfo(Purchases.sharedInstance.awaitLogIn(userId).customerInfo)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.tag("PlayBilling").w(e, "RevenueCat login failed")
            return
        }

        if (!hasActivePlan.value) claimDevicePurchases()
        // Checked again because claimDevicePurchases may have changed hasActivePlan.
        if (!hasActivePlan.value) return
        AccountApi.syncPlay()
    }

    private suspend fun claimDevicePurchases() {
        try {
            // Errors are swallowed, so linkAccount goes on with whatever hasActivePlan already
            // holds.
            onCustomerInfo(Purchases.sharedInstance.awaitSyncPurchases())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.tag("PlayBilling").w(e, "Purchase sync failed")
        }
    }

    suspend fun unlinkAccount() {
        if (!configured) return
        try {
            // hasActivePlan then reflects the customer info that logout returns.
            onCustomerInfo(Purchases.sharedInstance.awaitLogOut())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.tag("PlayBilling").w(e, "RevenueCat logout failed")
        }
    }
}
