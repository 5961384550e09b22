/*
 * Holds every argument of the login screen so that it can be composed again later. invoke receives
 * a Composer and an Int and casts them. It passes them after the stored state, callbacks and three
 * flag ints to recomposeUserLoginScreen and returns that call's result unchanged.
 */
package app.jalmetra.ui.screen.login

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composer
import app.jalmetra.ui.data.UserLoginState
import app.jalmetra.ui.enums.ConnectionState

/**
 * All fields are public vals fixed at construction. The three Int flags are forwarded unchanged,
 * and nothing here reads or alters them.
 */
class UserLoginScreenExternalSyntheticLambda12(
    val snackBarHostState: SnackbarHostState,
    val connectionState: ConnectionState,
    val userLoginState: UserLoginState,
    val onUsernameChange: Function1<Any?, Any?>,
    val onPasswordChange: Function1<Any?, Any?>,
    val onCodeChange: Function1<Any?, Any?>,
    val onRememberChange: Function1<Any?, Any?>,
    val onLoginClick: Function0<Any?>,
    val onQrLoginClick: Function0<Any?>,
    val onForgotPassword: Function0<Any?>,
    val onSelectProvider: Function1<Any?, Any?>,
    val onSteamLogin: Function0<Any?>,
    val onAmazonLogin: Function0<Any?>,
    val onEpicLogin: Function0<Any?>,
    val onGogLogin: Function0<Any?>,
    val onQrCancel: Function0<Any?>,
    val onBack: Function0<Any?>,
    val onRegister: Function1<Any?, Any?>,
    val flags: Int,
    val flags1: Int,
    val flags2: Int
) : Function2<Any?, Any?, Any?> {
    // Restarts the login screen composition with the captured arguments
    override fun invoke(arg1: Any?, arg2: Any?): Any? {
        // arg1 must be a Composer and arg2 an Int. Any other type, or null for arg2, makes the
        // cast throw before recomposeUserLoginScreen runs.
        return recomposeUserLoginScreen(
            this.snackBarHostState,
            this.connectionState,
            this.userLoginState,
            this.onUsernameChange,
            this.onPasswordChange,
            this.onCodeChange,
            this.onRememberChange,
            this.onLoginClick,
            this.onQrLoginClick,
            this.onForgotPassword,
            this.onSelectProvider,
            this.onSteamLogin,
            this.onAmazonLogin,
            this.onEpicLogin,
            this.onGogLogin,
            this.onQrCancel,
            this.onBack,
            this.onRegister,
            this.flags,
            this.flags1,
            this.flags2,
            arg1 as Composer,
            arg2 as Int
        )
    }

}
