package app.jalmetra.ui.screen.login

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.lifecycleScope

import app.jalmetra.PluviaApp
import app.jalmetra.R
import app.jalmetra.data.GameSource
import app.jalmetra.enums.LoginResult
import app.jalmetra.events.SteamEvent
import app.jalmetra.service.SteamService
import app.jalmetra.service.amazon.AmazonAuthManager
import app.jalmetra.service.epic.EpicConstants
import app.jalmetra.service.gog.GOGConstants
import app.jalmetra.ui.component.dialog.AuthWebViewDialog
import app.jalmetra.ui.data.UserLoginState
import app.jalmetra.ui.enums.ConnectionState

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject
import org.json.JSONTokener

private const val KEY_SCREEN = 0x55e40012
private const val STEAM_HELP_URL = "https://help.steampowered.com/wizard/HelpWithLoginInfo"
private const val STEAM_JOIN_URL = "https://store.steampowered.com/join/"
private const val QR_SIZE_DP = 220f

// The Steam events the screen follows.
private val STEAM_EVENTS = listOf(
    SteamEvent.Connected::class, SteamEvent.Disconnected::class, SteamEvent.LogonStarted::class,
    SteamEvent.LogonEnded::class, SteamEvent.QrChallengeReceived::class, SteamEvent.QrAuthEnded::class,
)

// The stores the screen signs in to, with their names.
private val PROVIDERS = listOf(
    GameSource.STEAM to R.string.frontend_sync_source_steam,
    GameSource.GOG to R.string.frontend_sync_source_gog,
    GameSource.EPIC to R.string.frontend_sync_source_epic,
    GameSource.AMAZON to R.string.frontend_sync_source_amazon,
)

/**
 * The sign-in screen. Steam: account name and password (an empty field is refused), then the
 * Steam Guard code when Steam asks for one, or a QR code to scan with the Steam app, all through
 * [SteamService]; [onSignedIn] runs once Steam has signed the account in. The other stores'
 * tabs open their sign-in pages, whose code their OAuth launcher finishes the sign-in with, and
 * [onSignedIn] runs once that store has signed in. [onBack] leaves the screen.
 */
@Composable
fun UserLoginScreen(onSignedIn: () -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    val snackBarHostState = remember { SnackbarHostState() }
    var state by remember { mutableStateOf(UserLoginState()) }
    var connection by remember {
        mutableStateOf(if (SteamService.isConnected) ConnectionState.CONNECTED else ConnectionState.DISCONNECTED)
    }
    val messages = remember { MutableSharedFlow<String>(extraBufferCapacity = 8) }
    // Steam's events come on its own threads; the screen takes them in order on its own.
    val steamEvents = remember { Channel<SteamEvent>(Channel.UNLIMITED) }
    val signedIn by rememberUpdatedState(onSignedIn)
    val lifecycleScope = LocalLifecycleOwner.current.lifecycleScope
    // The store whose sign-in page is open.
    var webSignIn by remember { mutableStateOf<GameSource?>(null) }

    LaunchedEffect(messages) { messages.collect(UserLoginScreenSnackbarCollector(snackBarHostState)) }
    DisposableEffect(steamEvents) {
        val forward: (SteamEvent) -> Unit = { steamEvents.trySend(it) }
        STEAM_EVENTS.forEach { PluviaApp.events.add(it, forward, once = false) }
        // A connection made before the listeners were on is read here.
        if (SteamService.isConnected) connection = ConnectionState.CONNECTED
        onDispose {
            STEAM_EVENTS.forEach { PluviaApp.events.remove(it, forward) }
            SteamService.stopQrLogin()
        }
    }
    LaunchedEffect(steamEvents) {
        for (event in steamEvents) {
            when (event) {
                SteamEvent.Connected -> connection = ConnectionState.CONNECTED
                SteamEvent.Disconnected -> connection = ConnectionState.DISCONNECTED
                is SteamEvent.LogonStarted -> state = state.copy(isLoggingIn = true, loginResult = LoginResult.InProgress)
                is SteamEvent.LogonEnded -> {
                    state = state.copy(isLoggingIn = false, loginResult = event.result, qrCode = null, steamGuardCode = "")
                    when (event.result) {
                        // Navigation belongs to the main thread, which a test's effect dispatcher may not be.
                        LoginResult.Success -> withContext(Dispatchers.Main.immediate) { signedIn() }
                        LoginResult.Failed -> messages.emit(context.getString(R.string.login_failed, event.message.orEmpty()))
                        // A code step that comes with a reason follows a refused code.
                        LoginResult.EmailAuth, LoginResult.DeviceAuth ->
                            if (event.message != null) messages.emit(context.getString(R.string.login_code_refused))
                        else -> Unit
                    }
                }
                is SteamEvent.QrChallengeReceived -> state = state.copy(qrCode = event.challengeUrl)
                is SteamEvent.QrAuthEnded -> {
                    state = state.copy(qrCode = null)
                    if (!event.success) messages.emit(context.getString(R.string.login_qr_failed))
                }
                else -> Unit
            }
        }
    }

    UserLoginScreenExternalSyntheticLambda12(
        snackBarHostState,
        connection,
        state,
        { value: Any? -> state = state.copy(username = value as String) },
        { value: Any? -> state = state.copy(password = value as String) },
        { value: Any? -> state = state.copy(steamGuardCode = value as String) },
        { value: Any? -> state = state.copy(rememberSession = value as Boolean) },
        {
            val current = state
            if (current.loginResult == LoginResult.EmailAuth || current.loginResult == LoginResult.DeviceAuth) {
                if (current.steamGuardCode.isBlank()) {
                    messages.tryEmit(context.getString(R.string.login_code_required))
                } else if (SteamService.submitSteamGuardCode(current.steamGuardCode)) {
                    state = current.copy(isLoggingIn = true)
                }
            } else if (current.username.isBlank() || current.password.isEmpty()) {
                messages.tryEmit(context.getString(R.string.login_fields_required))
            } else {
                SteamService.logOn(current.username.trim(), current.password, current.rememberSession)
            }
        },
        {
            state = state.copy(qrCode = "", loginResult = null)
            SteamService.startQrLogin()
        },
        { uriHandler.openUri(STEAM_HELP_URL) },
        { provider: Any? -> state = state.copy(provider = provider as GameSource) },
        {
            // Back to the form, to sign in with another account.
            SteamService.stopQrLogin()
            state = UserLoginState(rememberSession = state.rememberSession)
        },
        { webSignIn = GameSource.AMAZON },
        { webSignIn = GameSource.EPIC },
        { webSignIn = GameSource.GOG },
        {
            SteamService.stopQrLogin()
            state = state.copy(qrCode = null)
        },
        onBack,
        { url: Any? -> uriHandler.openUri(url as String) },
        0,
        0,
        0,
    )(currentComposer, 0)

    val store = webSignIn ?: return
    val startUrl = remember(store) {
        when (store) {
            GameSource.GOG -> GOGConstants.loginUrl
            GameSource.EPIC -> EpicConstants.loginUrl
            else -> AmazonAuthManager.loginUrl(context)
        }
    }
    val finish = { code: String ->
        webSignIn = null
        val done = { signedIn() }
        lifecycleScope.launch {
            when (store) {
                GameSource.GOG -> UserLoginScreenGogOAuthLauncher(context, code, lifecycleScope, done).handle()
                GameSource.EPIC -> UserLoginScreenEpicOAuthLauncher(context, code, lifecycleScope, done).handle()
                else -> UserLoginScreenAmazonOAuthLauncher(context, code, lifecycleScope, done).handle()
            }
        }
    }
    AuthWebViewDialog(isVisible = true, startUrl = startUrl, onDismissRequest = { webSignIn = null }) { url, view ->
        val code = oauthCode(url)
        if (code != null) {
            finish(code)
        } else if (store == GameSource.EPIC && url.contains("/id/api/redirect")) {
            // Epic's redirect page shows its code in a JSON body.
            view.evaluateJavascript("document.body.innerText") { text ->
                runCatching { JSONObject(JSONTokener(text).nextValue() as String).getString("authorizationCode") }.getOrNull()?.let(finish)
            }
        }
    }
}

/** The code that a store's sign-in page hands back in the address it redirects to: GOG's `code`, Amazon's `openid.oa2.authorization_code`. */
internal fun oauthCode(url: String): String? {
    val uri = android.net.Uri.parse(url)
    return (uri.getQueryParameter("code") ?: uri.getQueryParameter("openid.oa2.authorization_code"))?.takeIf { it.isNotEmpty() }
}

/**
 * Draws the sign-in screen in [composer], the way its restart lambda
 * ([UserLoginScreenExternalSyntheticLambda12]) does with the arguments it holds; the three flag
 * words are the composition's and go unused here.
 */
@Suppress("UNUSED_PARAMETER")
fun recomposeUserLoginScreen(
    snackBarHostState: SnackbarHostState,
    connectionState: ConnectionState,
    userLoginState: UserLoginState,
    onUsernameChange: Function1<Any?, Any?>,
    onPasswordChange: Function1<Any?, Any?>,
    onCodeChange: Function1<Any?, Any?>,
    onRememberChange: Function1<Any?, Any?>,
    onLoginClick: Function0<Any?>,
    onQrLoginClick: Function0<Any?>,
    onForgotPassword: Function0<Any?>,
    onSelectProvider: Function1<Any?, Any?>,
    onSteamLogin: Function0<Any?>,
    onAmazonLogin: Function0<Any?>,
    onEpicLogin: Function0<Any?>,
    onGogLogin: Function0<Any?>,
    onQrCancel: Function0<Any?>,
    onBack: Function0<Any?>,
    onRegister: Function1<Any?, Any?>,
    flags: Int,
    flags1: Int,
    flags2: Int,
    composer: Composer,
    changed: Int,
) {
    val content: @Composable () -> Unit = {
        val state = userLoginState
        Box(modifier = Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = { onBack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
                    }
                    Text(stringResource(R.string.login_title), style = MaterialTheme.typography.headlineMedium)
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    PROVIDERS.forEach { (source, name) ->
                        FilterChip(
                            selected = state.provider == source,
                            onClick = { onSelectProvider(source) },
                            label = { Text(stringResource(name)) },
                        )
                    }
                }
                val formModifier = Modifier.widthIn(max = 420.dp).fillMaxWidth()
                when {
                    state.provider != GameSource.STEAM -> {
                        val name = stringResource(PROVIDERS.first { it.first == state.provider }.second)
                        Text(stringResource(R.string.login_store_page, name))
                        Button(
                            onClick = {
                                when (state.provider) {
                                    GameSource.GOG -> onGogLogin()
                                    GameSource.EPIC -> onEpicLogin()
                                    else -> onAmazonLogin()
                                }
                            },
                        ) { Text(stringResource(R.string.login_store_sign_in, name)) }
                    }
                    connectionState != ConnectionState.CONNECTED -> {
                        CircularProgressIndicator()
                        Text(stringResource(R.string.login_connecting))
                    }
                    state.qrCode != null -> {
                        if (state.qrCode.isEmpty()) CircularProgressIndicator() else UserLoginScreenQrCodeLoginContent(state.qrCode, QR_SIZE_DP)()
                        Text(stringResource(R.string.login_qr_scan))
                        OutlinedButton(onClick = { onQrCancel() }) { Text(stringResource(R.string.cancel)) }
                    }
                    state.loginResult == LoginResult.EmailAuth || state.loginResult == LoginResult.DeviceAuth -> {
                        Text(stringResource(if (state.loginResult == LoginResult.EmailAuth) R.string.login_code_email else R.string.login_code_device))
                        OutlinedTextField(
                            value = state.steamGuardCode,
                            onValueChange = { onCodeChange(it) },
                            label = { Text(stringResource(R.string.login_code)) },
                            singleLine = true,
                            modifier = formModifier,
                        )
                        Button(onClick = { onLoginClick() }, enabled = !state.isLoggingIn) { Text(stringResource(R.string.login_sign_in)) }
                        TextButton(onClick = { onSteamLogin() }) { Text(stringResource(R.string.login_other_account)) }
                    }
                    state.loginResult == LoginResult.DeviceConfirm -> {
                        CircularProgressIndicator()
                        Text(stringResource(R.string.login_confirm_in_app))
                        TextButton(onClick = { onSteamLogin() }) { Text(stringResource(R.string.login_other_account)) }
                    }
                    else -> {
                        val nameLabel = stringResource(R.string.login_username)
                        val passwordLabel = stringResource(R.string.login_password)
                        OutlinedTextField(
                            value = state.username,
                            onValueChange = { onUsernameChange(it) },
                            label = { Text(nameLabel) },
                            leadingIcon = { UserLoginScreenCredentialsFormIcon(Icons.Filled.Person, nameLabel)() },
                            singleLine = true,
                            modifier = formModifier,
                        )
                        OutlinedTextField(
                            value = state.password,
                            onValueChange = { onPasswordChange(it) },
                            label = { Text(passwordLabel) },
                            leadingIcon = { UserLoginScreenCredentialsFormIcon(Icons.Filled.Lock, passwordLabel)() },
                            visualTransformation = PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                            singleLine = true,
                            modifier = formModifier,
                        )
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(checked = state.rememberSession, onCheckedChange = { onRememberChange(it) })
                            Text(stringResource(R.string.login_remember))
                        }
                        if (state.isLoggingIn) {
                            CircularProgressIndicator()
                        } else {
                            Button(onClick = { onLoginClick() }) { Text(stringResource(R.string.login_sign_in)) }
                        }
                        OutlinedButton(onClick = { onQrLoginClick() }, enabled = !state.isLoggingIn) { Text(stringResource(R.string.login_qr)) }
                        Row {
                            TextButton(onClick = { onForgotPassword() }) { Text(stringResource(R.string.login_forgot_password)) }
                            TextButton(onClick = { onRegister(STEAM_JOIN_URL) }) { Text(stringResource(R.string.login_create_account)) }
                        }
                    }
                }
            }
            SnackbarHost(hostState = snackBarHostState, modifier = Modifier.align(Alignment.BottomCenter))
        }
    }
    composableLambdaInstance(KEY_SCREEN, true, content).invoke(composer, changed)
}

/** [qrData] as a QR code, black on white, at most [size] across. */
@Composable
fun QrCodeImage(modifier: Modifier = Modifier, qrData: String, size: Dp) {
    val matrix = remember(qrData) { runCatching { QRCodeWriter().encode(qrData, BarcodeFormat.QR_CODE, 0, 0) }.getOrNull() } ?: return
    Canvas(modifier = Modifier.size(size).then(modifier)) {
        drawRect(Color.White)
        val cell = this.size.minDimension / matrix.width
        for (y in 0 until matrix.height) {
            for (x in 0 until matrix.width) {
                if (matrix.get(x, y)) drawRect(Color.Black, Offset(x * cell, y * cell), Size(cell, cell))
            }
        }
    }
}
