/*
 * Captures eighteen values at construction and hands them back unchanged on every invocation.
 * Because the instance is itself a function of a Composer and an Int, callers can store and invoke
 * it like any lambda. The stored values never change between calls.
 */
package app.jalmetra.ui.screen.support

import androidx.compose.runtime.Composer
import androidx.compose.ui.focus.FocusRequester

/**
 * Recomposition callback for the support upgrade dialog: holds the dialog's arguments
 * and runs the dialog again with them when its scope is invalidated.
 */
class SupportUpgradeDialogExternalSyntheticLambda18(
    val firstText: String,
    val secondText: String,
    val firstFlag: Boolean,
    val secondFlag: Boolean,
    val thirdFlag: Boolean,
    val fourthFlag: Boolean,
    val fifthFlag: Boolean,
    val options: List<*>,
    val firstAction: () -> Unit,
    val secondAction: () -> Unit,
    val selectedIndex: Int?,
    val focusRequester: FocusRequester,
    val onSelect: (Int) -> Unit,
    val thirdAction: () -> Unit,
    val fourthAction: () -> Unit,
    val fifthAction: () -> Unit,
    val changed: Int,
    val defaults: Int,
) : (Composer, Int) -> Unit {
    /**
     * Arguments are passed by position, so their order must stay aligned with the parameters of
     * restartSupportUpgradeDialog. Only composer and changedFlags vary per call, while changed and
     * defaults keep their captured values.
     */
    override fun invoke(composer: Composer, changedFlags: Int) = restartSupportUpgradeDialog(
        firstText,
        secondText,
        firstFlag,
        secondFlag,
        thirdFlag,
        fourthFlag,
        fifthFlag,
        options,
        firstAction,
        secondAction,
        selectedIndex,
        focusRequester,
        onSelect,
        thirdAction,
        fourthAction,
        fifthAction,
        changed,
        defaults,
        composer,
        changedFlags,
    )
}
