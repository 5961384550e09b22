package app.jalmetra.ui.util

/**
 * A plain holder for the last value a composable acted on. Kept with `remember` and written from
 * a SideEffect, so updating it never triggers a recomposition.
 */
class LastValue<T>(var value: T)
