package app.jalmetra.enums

/**
 * Where a Steam sign-in stands: still running, waiting for a Steam Guard code from e-mail or
 * from the authenticator, waiting for the user to approve it in the Steam app, done, or refused.
 */
enum class LoginResult {
    InProgress,
    EmailAuth,
    DeviceAuth,
    DeviceConfirm,
    Success,
    Failed,
}
