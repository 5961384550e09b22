package app.jalmetra.ui.data

import app.jalmetra.data.GameSource
import app.jalmetra.enums.LoginResult

/**
 * What the sign-in screen shows: the store chosen ([provider]), the Steam form's fields, and where
 * a Steam sign-in stands ([loginResult]: null before one starts; a Steam Guard code is asked for
 * at [LoginResult.EmailAuth] and [LoginResult.DeviceAuth]). [qrCode] is the QR sign-in's data
 * while one runs, empty while its first code is awaited, and null otherwise.
 */
data class UserLoginState(
    val provider: GameSource = GameSource.STEAM,
    val username: String = "",
    val password: String = "",
    val rememberSession: Boolean = true,
    val steamGuardCode: String = "",
    val isLoggingIn: Boolean = false,
    val loginResult: LoginResult? = null,
    val qrCode: String? = null,
)
