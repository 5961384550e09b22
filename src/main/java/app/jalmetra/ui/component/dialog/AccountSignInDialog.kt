package app.jalmetra.ui.component.dialog

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.jalmetra.R
import app.jalmetra.api.AccountApi
import app.jalmetra.api.ApiResult
import app.jalmetra.ui.component.FocusOnOpen
import app.jalmetra.ui.component.RingButton
import app.jalmetra.ui.component.RingTextButton
import app.jalmetra.ui.theme.PluviaTheme
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.delay

/**
 * Signs the user in to the app's account with a device code: the sign-in page (with the code) as
 * a QR code and a link, while the app polls the account API until the code is approved. Approval
 * calls [onDismiss]; closing it first calls [onCancel]. [title] and [message] say why it asks.
 */
@Composable
fun AccountSignInDialog(
    visible: Boolean,
    onDismiss: () -> Unit,
    onCancel: () -> Unit,
    message: @Composable () -> Unit,
    title: @Composable () -> Unit,
) {
    if (!visible) return
    val context = LocalContext.current
    val page = remember { mutableStateOf("") }
    val reason = remember { mutableStateOf("") }
    val noBrowser = remember { mutableStateOf(false) }
    val attempt = remember { mutableIntStateOf(0) }
    val primaryFocus = remember { FocusRequester() }
    val cancelFocus = remember { FocusRequester() }
    LaunchedEffect(attempt.intValue) {
        page.value = ""
        reason.value = ""
        val started = AccountApi.startDeviceSignIn()
        if (started !is ApiResult.Success) {
            reason.value = context.getString(R.string.account_sign_in_failed)
            return@LaunchedEffect
        }
        val start = started.data
        page.value = Uri.parse(start.verificationUrl).buildUpon().appendQueryParameter("code", start.userCode).build().toString()
        val pending = PendingSignIn(start, System.currentTimeMillis() + start.expiresIn * 1000L, start.interval * 1000L)
        if (awaitDeviceSignIn(pending)) onDismiss() else reason.value = context.getString(R.string.account_sign_in_expired)
    }
    FocusOnOpen(cancelFocus)
    val landscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    Dialog(onDismissRequest = onCancel, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier.widthIn(max = 720.dp).padding(16.dp),
            shape = RoundedCornerShape(16.dp),
            color = PluviaTheme.dialogContainerColor,
        ) {
            AccountSignInDialogContent(
                landscape = landscape,
                state = page,
                hero = title,
                benefits = { message() },
                reason = reason.value,
                hasPrimary = page.value.isNotEmpty() || reason.value.isNotEmpty(),
                primaryFocus = primaryFocus,
                cancelFocus = cancelFocus,
                onPrimary = {
                    if (reason.value.isNotEmpty()) {
                        attempt.intValue++
                    } else {
                        try {
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(page.value)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        } catch (e: ActivityNotFoundException) {
                            noBrowser.value = true
                        }
                    }
                },
                onDismiss = onCancel,
                noBrowser = noBrowser,
            ).invoke()
        }
    }
}

/**
 * Polls the device sign-in of [pending] at its interval (slower when the server asks) until it is
 * approved (true), or expired or past its deadline (false).
 */
internal suspend fun awaitDeviceSignIn(pending: PendingSignIn): Boolean {
    var interval = pending.intervalMs
    while (System.currentTimeMillis() < pending.deadline) {
        delay(interval)
        when (val poll = AccountApi.pollDeviceSignIn(pending.start.deviceCode)) {
            is AccountApi.PollResult.SignedIn -> return true
            AccountApi.PollResult.Expired -> return false
            is AccountApi.PollResult.SlowDown -> interval = poll.retryAfterSeconds?.times(1000) ?: (interval + 5000)
            // Not approved yet, or a failed poll: the next one tells.
            else -> Unit
        }
    }
    return false
}

/** The dialog's title and what signing in brings. */
@Composable
internal fun SignInHeader(hero: @Composable () -> Unit, benefits: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.padding(bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        ProvideTextStyle(MaterialTheme.typography.headlineSmall) { hero() }
        ProvideTextStyle(MaterialTheme.typography.bodyMedium) { benefits() }
    }
}

/** The sign-in [page] as a QR code of [qrDimension], a spinner until there is one. */
@Composable
internal fun SignInQrPanel(page: String, qrDimension: Dp) {
    Box(
        modifier = Modifier.size(qrDimension).background(Color.White, RoundedCornerShape(12.dp)).padding(8.dp),
        contentAlignment = Alignment.Center,
    ) {
        if (page.isEmpty()) {
            CircularProgressIndicator()
        } else {
            val bitmap = remember(page) { qrBitmap(page) }
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = stringResource(R.string.account_sign_in_qr),
                modifier = Modifier.fillMaxSize(),
                filterQuality = FilterQuality.None,
            )
        }
    }
}

/**
 * The link to the sign-in page ([state]) or why there is none ([reason]), and the buttons: open
 * the page (or try again) and cancel.
 */
@Composable
internal fun SignInBody(
    state: String,
    reason: String,
    noBrowser: Boolean,
    hasPrimary: Boolean,
    primaryFocus: FocusRequester,
    cancelFocus: FocusRequester,
    onPrimary: () -> Unit,
    onDismiss: () -> Unit,
) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        when {
            reason.isNotEmpty() -> Text(reason, color = MaterialTheme.colorScheme.error)
            state.isEmpty() -> Text(stringResource(R.string.account_sign_in_starting))
            else -> {
                Text(stringResource(R.string.account_sign_in_scan))
                Text(state, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
            }
        }
        if (noBrowser) Text(stringResource(R.string.account_sign_in_no_browser), style = MaterialTheme.typography.bodySmall)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (hasPrimary) {
                RingButton(onClick = onPrimary, modifier = Modifier.focusRequester(primaryFocus)) {
                    Text(stringResource(if (reason.isNotEmpty()) R.string.account_sign_in_retry else R.string.account_sign_in_open))
                }
            }
            RingTextButton(onClick = onDismiss, modifier = Modifier.focusRequester(cancelFocus)) {
                Text(stringResource(android.R.string.cancel))
            }
        }
    }
}

/** [text] as a black-on-white QR code, one pixel a module. */
internal fun qrBitmap(text: String): Bitmap {
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to 1))
    val pixels = IntArray(matrix.width * matrix.height) { i ->
        if (matrix.get(i % matrix.width, i / matrix.width)) android.graphics.Color.BLACK else android.graphics.Color.WHITE
    }
    return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
}
