package app.jalmetra.ui.enums

/** The app's message dialogs that report a failure, which play the error sound when shown. */
enum class DialogType {
    CRASH,
    SYNC_FAIL,
    NOT_ENOUGH_SPACE,
    EXECUTABLE_NOT_FOUND,
}
