package app.jalmetra.ui.screen.library.components

// Suspend predicate that returns the flag as it is
internal val navigateCarouselFlag: suspend (Boolean) -> Boolean = { it }
