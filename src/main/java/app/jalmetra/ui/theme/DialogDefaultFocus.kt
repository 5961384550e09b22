package app.jalmetra.ui.theme

/** Which of a dialog's buttons takes focus when it opens; [None] leaves focus to the caller. */
enum class DialogDefaultFocus {
    Dismiss,
    Confirm,
    None,
}
