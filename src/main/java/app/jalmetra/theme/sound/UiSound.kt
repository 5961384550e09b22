package app.jalmetra.theme.sound

/** The interface events that can play a sound from the active sound pack. */
enum class UiSound {
    NAVIGATE,
    SELECT,
    BACK,
    TAB,
    MENU_OPEN,
    MENU_CLOSE,
    DIALOG_OPEN,
    DIALOG_CLOSE,
    TOGGLE_ON,
    TOGGLE_OFF,
    SLIDER,
    SLIDER_DOWN,
    TYPE,
    PAGE_IN,
    PAGE_OUT,
    LAUNCH,
    ERROR,
    NOTIFY,
}
