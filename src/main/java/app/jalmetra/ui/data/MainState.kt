package app.jalmetra.ui.data

/**
 * The state of the main screen. The defaults give the start: no dialog, no splash, Steam not
 * connected. A loading-dialog progress outside 0..1 shows an indeterminate indicator.
 */
data class MainState(
    val loadingDialogVisible: Boolean = false,
    val loadingDialogMessage: String = "",
    val loadingDialogProgress: Float = -1f,
    val showBootingSplash: Boolean = false,
    val bootingSplashText: String = "",
    val launchedAppId: String? = null,
    val isSteamConnected: Boolean = false,
)
