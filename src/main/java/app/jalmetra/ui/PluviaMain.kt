package app.jalmetra.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

import app.jalmetra.html5.host.Html5Routing
import app.jalmetra.html5.host.WebViewScreen
import app.jalmetra.PrefManager
import app.jalmetra.ui.components.BootingSplash
import app.jalmetra.ui.component.dialog.OptimizeCardHost
import app.jalmetra.ui.model.GogRecommendationsViewModel
import app.jalmetra.ui.model.LibraryViewModel
import app.jalmetra.ui.model.MainViewModel
import app.jalmetra.ui.screen.PluviaScreen
import app.jalmetra.ui.screen.library.LibraryAppScreen
import app.jalmetra.service.download.GameDownloadService
import app.jalmetra.ui.screen.downloads.HomeDownloadsScreen
import app.jalmetra.ui.screen.library.LibraryScreen
import app.jalmetra.ui.screen.support.SupportChatScreen
import app.jalmetra.ui.screen.support.SupportReplyEffects
import app.jalmetra.ui.screen.support.SupportSession
import app.jalmetra.ui.screen.settings.SettingsScreen
import app.jalmetra.ui.screen.xserver.XServerScreen
import app.jalmetra.ui.screen.login.UserLoginScreen
import app.jalmetra.ui.util.LocalSnackbarHostController
import app.jalmetra.ui.util.SnackbarHostController
import app.jalmetra.ui.util.SnackbarManager
import app.jalmetra.ui.util.UiSoundLifecycle
import app.jalmetra.utils.DebugRunParamsHolder


/**
 * The app's main screen: the navigation host, which opens on [PluviaScreen.Home] and shows a
 * launched game on [PluviaScreen.XServer], with the
 * snackbar host that [SnackbarManager]'s messages reach, the loading dialog and the booting
 * splash that [viewModel]'s state drives.
 */
@Composable
fun PluviaMain(
    viewModel: MainViewModel,
    navController: NavHostController = rememberNavController(),
) {
    val state by viewModel.state.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    // The main screen's host is the bottom owner: a dialog that registers its own host over it
    // takes the messages until it unregisters.
    val snackbarHostController = remember { SnackbarHostController() }
    DisposableEffect(snackbarHostController, snackbarHostState) {
        snackbarHostController.register(snackbarHostController, snackbarHostState)
        onDispose { snackbarHostController.unregister(snackbarHostController) }
    }
    UiSoundLifecycle(gameRunning = state.launchedAppId != null)
    val context = LocalContext.current
    SupportReplyEffects(gameRunning = state.launchedAppId != null, canOpenSupport = state.launchedAppId == null, hostState = snackbarHostState) { id ->
        SupportSession.pendingConversationId.value = id
        navController.navigate(PluviaScreen.Support.route) { launchSingleTop = true }
    }
    // A launch opens the running game's screen: the WebView screen for a game of the webview
    // runtime, else the X server's.
    LaunchedEffect(state.launchedAppId) {
        val appId = state.launchedAppId ?: return@LaunchedEffect
        val route = navController.currentDestination?.route
        if (route != PluviaScreen.XServer.route && route != PluviaScreen.WebView.route) {
            val html5 = Html5Routing.isHtml5App(context, appId)
            navController.navigate(if (html5) PluviaScreen.WebView.route(appId) else PluviaScreen.XServer.route(appId))
        }
    }
    LaunchedEffect(snackbarHostController) {
        SnackbarManager.messages.collect { message ->
            (snackbarHostController.activeHost ?: snackbarHostState).showSnackbar(message)
        }
    }

    // The dialogs over the screens register their own hosts with the controller.
    CompositionLocalProvider(LocalSnackbarHostController provides snackbarHostController) {
        Box(modifier = Modifier.fillMaxSize()) {
            Scaffold(snackbarHost = { SnackbarHost(hostState = snackbarHostState) }) { padding ->
                NavHost(
                    navController = navController,
                    startDestination = PluviaScreen.Home.route,
                    modifier = Modifier.padding(padding),
                ) {
                    composable(PluviaScreen.Home.route) {
                        // The view models live with the activity, whose factory is Hilt's.
                        val activity = LocalContext.current as ComponentActivity
                        LibraryScreen(
                            viewModel = viewModel<LibraryViewModel>(activity),
                            recommendationsViewModel = viewModel<GogRecommendationsViewModel>(activity),
                            launchApp = LaunchApp25(viewModel),
                            onNavigate = { appId -> navController.navigate(PluviaScreen.LibraryApp.route(appId)) },
                            setLoadingMessage = SetMessage25(viewModel),
                            setLoadingProgress = SetProgress25(viewModel),
                            setLoadingVisible = SetVisible25(viewModel),
                            onOpenDownloads = { navController.navigate(PluviaScreen.Downloads.route) },
                            onOpenSettings = { navController.navigate(PluviaScreen.Settings.route) },
                        )
                    }
                    composable(PluviaScreen.LibraryApp.route) { entry ->
                        val activity = LocalContext.current as ComponentActivity
                        LibraryAppScreen(
                            appId = entry.arguments?.getString("appId").orEmpty(),
                            viewModel = viewModel<LibraryViewModel>(activity),
                            launchApp = LaunchApp27(viewModel),
                            setLoadingMessage = SetMessage27(viewModel),
                            setLoadingProgress = SetProgress27(viewModel),
                            setLoadingVisible = SetVisible27(viewModel),
                            onBack = { navController.popBackStack() },
                            navController = navController,
                        )
                    }
                    composable(PluviaScreen.WebView.route) { entry ->
                        val appId = entry.arguments?.getString("appId").orEmpty()
                        // A debug run is a launch whose run parameters wait for it.
                        val debugRun = remember(appId) { DebugRunParamsHolder.take(appId) != null }
                        WebViewScreen(entry, appId, debugRun) {
                            viewModel.onGameExited()
                            navController.popBackStack()
                        }
                    }
                    composable(PluviaScreen.Support.route) { entry ->
                        SupportChatScreen(entry, onBack = { navController.popBackStack() }, onStartDebugRun = { viewModel.launchApp(context, it) })
                    }
                    composable(PluviaScreen.Settings.route) {
                        SettingsScreen(onBack = { navController.popBackStack() })
                    }
                    composable(PluviaScreen.Downloads.route) {
                        // The activity's view-model store, whose factory is Hilt's.
                        HomeDownloadsScreen(
                            viewModel = viewModel(viewModelStoreOwner = LocalContext.current as ComponentActivity),
                            onBack = { navController.popBackStack() },
                            onOpenGame = { navController.navigate(PluviaScreen.LibraryApp.route(GameDownloadService.keyOf(it.source, it.gameId))) },
                        )
                    }
                    composable(PluviaScreen.XServer.route) { entry ->
                        val appId = entry.arguments?.getString("appId").orEmpty()
                        // Back runs the screen's own action (leaving the game) rather than the pop.
                        var backAction by remember { mutableStateOf<(() -> Unit)?>(null) }
                        BackHandler(enabled = backAction != null) { backAction?.invoke() }
                        XServerScreen(
                            appId = appId,
                            bootToContainer = false,
                            offlineMode = !state.isSteamConnected,
                            setBackAction = { backAction = it },
                            onExit = {
                                viewModel.onGameExited()
                                navController.popBackStack()
                            },
                            onExitProcess = { onExited ->
                                viewModel.exitSteamApp(context, appId) {
                                    onExited?.invoke()
                                    navController.popBackStack()
                                }
                            },
                            onWindowMapped = { ctx, window -> viewModel.onWindowMapped(ctx, window, appId) },
                            onWindowUnmapped = {},
                            onGameLaunchError = { error ->
                                viewModel.onGameLaunchError(error)
                                navController.popBackStack()
                            },
                        )
                    }
                    composable(PluviaScreen.LoginUser.route) {
                        UserLoginScreen(onSignedIn = { navController.popBackStack() }, onBack = { navController.popBackStack() })
                    }
                }
                // Without a kept Steam session, the app starts on the sign-in screen.
                LaunchedEffect(navController) {
                    if (PrefManager.steamRefreshToken == null) navController.navigate(PluviaScreen.LoginUser.route)
                }
            }

            BootingSplash(visible = state.showBootingSplash, status = state.bootingSplashText)
        }
    }

    if (state.loadingDialogVisible) {
        LoadingDialog(message = state.loadingDialogMessage, progress = state.loadingDialogProgress)
    }
    // Optimize's waiting card (an offer after a game's exit, a result, a question) shows over the
    // library and the game page, never over a running game.
    OptimizeCardHost(suppressLibrary = state.launchedAppId != null, suppressGamePage = false)
}

/**
 * A dialog that only the work behind it closes: [message] over a progress indicator, a bar for a
 * [progress] in 0..1, else a spinning circle.
 */
@Composable
private fun LoadingDialog(message: String, progress: Float) {
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
    ) {
        Surface(shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surface) {
            Column(
                modifier = Modifier.padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                if (progress in 0f..1f) {
                    LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
                } else {
                    CircularProgressIndicator()
                }
                if (message.isNotEmpty()) {
                    Spacer(modifier = Modifier.height(16.dp))
                    Text(text = message, textAlign = TextAlign.Center)
                }
            }
        }
    }
}
