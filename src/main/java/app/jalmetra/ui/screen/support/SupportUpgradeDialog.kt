package app.jalmetra.ui.screen.support

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.jalmetra.PrefManager
import app.jalmetra.R
import app.jalmetra.api.AccountApi
import app.jalmetra.api.PendingCheckout
import app.jalmetra.billing.Membership
import app.jalmetra.billing.PlayBilling
import app.jalmetra.ui.theme.PluviaTheme
import app.jalmetra.ui.theme.ThemedDialogSurface
import app.jalmetra.ui.util.SnackbarManager
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.launch

/**
 * The membership upgrade: the plans, then the checkout on the web (a QR code and the page; a
 * signed-out person pays as a guest and this device signs in with the checkout's device code) or
 * through Google Play where the app was installed from it, the subscription portal, and the tier
 * read again when the person comes back from paying. [reason] says what asked for it
 * ("fix_upgrade", "no_subscription" ...).
 */
@Composable
fun SupportUpgradeDialog(
    reason: String,
    onDismiss: () -> Unit,
    onSignIn: () -> Unit = {},
    onConnectDiscord: () -> Unit = {},
    onPlanChanged: () -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val phase = remember { mutableStateOf("loading") }
    val checkoutUrl = remember { mutableStateOf("") }
    val guestDeviceCode = remember { mutableStateOf("") }
    val noBrowser = remember { mutableStateOf(false) }
    val guestExpired = remember { mutableStateOf(false) }
    val playUnavailable = remember { mutableStateOf(false) }
    val playPlans = remember { mutableStateOf<List<PlayBilling.Plan>?>(null) }
    val signedIn = remember { mutableStateOf(PrefManager.jalmeTraSignedIn.value) }
    val discordLinked = remember { mutableStateOf(PrefManager.discordRelayTokenPresent.value) }
    val portalMessage = remember { mutableStateOf<Int?>(null) }
    val startTier = remember { mutableStateOf(AccountApi.account.value?.tier) }
    val firstFocus = remember { FocusRequester() }
    val cancelFocus = remember { FocusRequester() }
    val playEnabled = remember { PlayBilling.enabled(context) }
    val onPlanChangedState = rememberUpdatedState(onPlanChanged)
    val onDismissState = rememberUpdatedState(onDismiss)
    val planActive = {
        SnackbarManager.show(context.getString(R.string.support_plan_active))
        onPlanChangedState.value()
        onDismissState.value()
    }

    LaunchedEffect(Unit) {
        if (playEnabled) playPlans.value = runCatching { PlayBilling.plans() }.getOrNull().also { playUnavailable.value = it == null }
        phase.value = "choose"
    }
    LaunchedEffect(phase.value) { focusAfterLayout(phase.value, firstFocus, cancelFocus) }
    // A guest checkout's device code that ran out can't sign this device in any more.
    val guestWaiting = guestDeviceCode.value.isNotEmpty() && PendingCheckout.isPending(guestDeviceCode.value)
    LaunchedEffect(guestWaiting) {
        if (!guestWaiting && guestDeviceCode.value.isNotEmpty() && !PrefManager.jalmeTraSignedIn.value) guestExpired.value = true
    }
    // Coming back from the checkout page: the account's tier is read again.
    val lifecycleOwner = LocalLifecycleOwner.current
    val currentOnCheckoutReturn = rememberUpdatedState { signedIn.value = PrefManager.jalmeTraSignedIn.value }
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && phase.value == "checkout" && PrefManager.jalmeTraSignedIn.value) {
                scope.launch { observeAccountTier(currentOnCheckoutReturn, startTier, planActive) }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        OnDisposeEffect(lifecycleOwner, observer)
    }

    Dialog(onDismissRequest = onDismiss) {
        ThemedDialogSurface(
            Modifier.fillMaxWidth(),
            RoundedCornerShape(20.dp),
            PluviaTheme.colors.surfaceElevated,
            MaterialTheme.colorScheme.onSurface,
        ) {
            SupportUpgradeDialogContent(
                landscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE,
                phase = phase,
                checkoutUrl = checkoutUrl,
                cancelFocus = cancelFocus,
                onDismiss = onDismiss,
                reason = reason,
                showBasic = reason != "fix_upgrade",
                playEnabled = playEnabled,
                onSignIn = onSignIn,
                onConnectDiscord = onConnectDiscord,
                firstFocus = firstFocus,
                choose = { tier ->
                    phase.value = "loading"
                    scope.launch {
                        chooseCheckout(
                            playEnabled, context, onPlanChanged, onSignIn, tier, playPlans, phase,
                            signedIn, onPlanChangedState, onDismissState, checkoutUrl, guestDeviceCode,
                        )
                    }
                },
                context = context,
                manage = { scope.launch { managePortal(context, portalMessage) } },
                noBrowser = noBrowser,
                guestExpired = guestExpired,
                guestDeviceCode = guestDeviceCode,
                playUnavailable = playUnavailable,
                playPlans = playPlans,
                signedIn = signedIn,
                discordLinked = discordLinked,
                portalMessage = portalMessage,
            )
        }
    }
}

/** What the upgrade dialog shows in its [phase], with its buttons. */
@Composable
internal fun UpgradeBody(
    phase: String,
    reason: String,
    showBasic: Boolean,
    noBrowser: Boolean,
    guestExpired: Boolean,
    hasGuestCode: Boolean,
    playUnavailable: Boolean,
    playPlans: List<PlayBilling.Plan>?,
    onSignIn: (() -> Unit)?,
    onConnectDiscord: (() -> Unit)?,
    portalMessageRes: Int?,
    firstButtonFocus: FocusRequester,
    choose: (String) -> Unit,
    openAccount: () -> Unit,
    manage: () -> Unit,
    retryCheckout: () -> Unit,
) {
    val context = LocalContext.current
    val first = Modifier.focusRequester(firstButtonFocus)
    Text(stringResource(R.string.support_upgrade_title), style = MaterialTheme.typography.headlineSmall)
    val lines = when (phase) {
        "loading" -> emptyList()
        "choose" -> listOfNotNull(
            if (reason == "fix_upgrade") stringResource(R.string.support_upgrade_reason_fix) else Membership.pitchMessage(context),
            if (playPlans == null) stringResource(R.string.support_upgrade_web_only) else null,
            if (playUnavailable) stringResource(R.string.support_upgrade_play_unavailable) else null,
            portalMessageRes?.let { stringResource(it) },
        )
        "checkout" -> listOfNotNull(
            stringResource(R.string.support_upgrade_checkout),
            if (hasGuestCode) stringResource(R.string.support_upgrade_guest) else null,
            if (guestExpired) stringResource(R.string.support_upgrade_guest_expired) else null,
            if (noBrowser) stringResource(R.string.support_upgrade_no_browser) else null,
        )
        "subscribed" -> listOfNotNull(stringResource(R.string.support_upgrade_subscribed), portalMessageRes?.let { stringResource(it) })
        else -> listOf(stringResource(R.string.support_upgrade_failed))
    }
    lines.forEach { Text(it, modifier = Modifier.padding(top = 8.dp), style = MaterialTheme.typography.bodyMedium) }
    if (phase == "loading") CircularProgressIndicator(modifier = Modifier.padding(16.dp), color = PluviaTheme.progressColor)
    Row(modifier = Modifier.padding(top = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        when (phase) {
            "choose" -> {
                val price = { tier: String -> playPlans?.firstOrNull { it.tier == tier }?.price }
                if (showBasic) {
                    FocusableButton(planLabel(context, R.string.jalmetra_account_plan_basic, price("basic")), { choose("basic") }, first)
                }
                FocusableButton(
                    planLabel(context, R.string.jalmetra_account_plan_pro, price("pro")), { choose("pro") },
                    if (showBasic) Modifier else first,
                )
            }
            "checkout" -> if (guestExpired) {
                FocusableButton(stringResource(R.string.support_upgrade_choose_again), retryCheckout, first)
            } else {
                FocusableButton(stringResource(R.string.support_upgrade_open_page), openAccount, first)
            }
            "subscribed" -> FocusableButton(stringResource(R.string.support_upgrade_manage), manage, first)
            "failed" -> FocusableButton(stringResource(R.string.retry), retryCheckout, first)
        }
    }
    if (phase == "choose") {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (onSignIn != null) OutlinedFocusButton(stringResource(R.string.support_upgrade_sign_in), true, onSignIn)
            if (onSignIn == null) OutlinedFocusButton(stringResource(R.string.support_upgrade_manage), true, manage)
            if (onConnectDiscord != null) OutlinedFocusButton(stringResource(R.string.support_upgrade_connect_discord), true, onConnectDiscord)
        }
    }
}

private fun planLabel(context: Context, name: Int, price: String?): String =
    context.getString(name).let { if (price == null) it else "$it · $price" }

/** The dialog's Cancel button, which takes the focus while it loads. */
@Composable
internal fun UpgradeCancel(phase: String, cancelFocus: FocusRequester, onDismiss: () -> Unit) {
    OutlinedFocusButton(
        stringResource(if (phase == "checkout") R.string.close else R.string.cancel),
        true,
        onDismiss,
        Modifier.padding(top = 16.dp).focusRequester(cancelFocus),
    )
}

/** The checkout page's [url] as a QR code of [size], for a phone to open. */
@Composable
internal fun CheckoutQr(url: String, size: Dp) {
    val bitmap = remember(url) {
        runCatching {
            val matrix = QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 256, 256)
            val pixels = IntArray(matrix.width * matrix.height) { i ->
                if (matrix.get(i % matrix.width, i / matrix.width)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
            }
            Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888).asImageBitmap()
        }.getOrNull()
    }
    if (bitmap != null) Image(bitmap, contentDescription = stringResource(R.string.support_upgrade_qr), modifier = Modifier.size(size))
}

/** The activity this context belongs to; null when it is none's. */
internal fun Context.findActivity(): Activity? {
    var context: Context? = this
    while (context is ContextWrapper) {
        if (context is Activity) return context
        context = context.baseContext
    }
    return null
}
