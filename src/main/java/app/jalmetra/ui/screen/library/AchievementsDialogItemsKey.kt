package app.jalmetra.ui.screen.library

/**
 * Key function that ignores its item and always returns null.
 */
internal object AchievementsDialogItemsKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
