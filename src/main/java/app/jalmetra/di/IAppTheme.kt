package app.jalmetra.di

/**
 * The app's theme as the app-wide graph hands it to [app.jalmetra.ui.model.MainViewModel]. The
 * look the screens draw comes from the active theme spec that `PluviaTheme` applies; this binding
 * carries no state of its own.
 */
interface IAppTheme
