package app.jalmetra.ui.component

import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.InterceptPlatformTextInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.PlatformTextInputInterceptor
import androidx.compose.ui.platform.PlatformTextInputMethodRequest
import androidx.compose.ui.platform.PlatformTextInputSession
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.offset
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.collectLatest

// An OutlinedTextField that never opens the IME in fullscreen/extract mode,
// only shows the software keyboard after an explicit confirm on gamepad or
// keyboard input, and draws a focus ring around itself.

@Composable
fun NoExtractOutlinedTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    textStyle: TextStyle = LocalTextStyle.current,
    label: (@Composable () -> Unit)? = null,
    placeholder: (@Composable () -> Unit)? = null,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    prefix: (@Composable () -> Unit)? = null,
    suffix: (@Composable () -> Unit)? = null,
    supportingText: (@Composable () -> Unit)? = null,
    isError: Boolean = false,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions? = null,
    singleLine: Boolean = false,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    minLines: Int = 1,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    shape: Shape = OutlinedTextFieldDefaults.shape,
    colors: TextFieldColors = OutlinedTextFieldDefaults.colors(),
    // Initial state of whether the IME may be shown; restored whenever the
    // field loses focus.
    imeAllowed: Boolean = false,
) {
    val focusManager = LocalFocusManager.current
    val inputModeManager = LocalInputModeManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val view = LocalView.current

    // With gamepad/keyboard input the IME is only started once the user
    // confirms on the field (A/Enter/DPad center) or presses it while focused.
    val imeAllowedState = remember { mutableStateOf(imeAllowed) }
    // This is kept as plain state so the interaction collector can check focus when a press
    // arrives.
    val hasFocus = remember { mutableStateOf(false) }

    // Adds IME_FLAG_NO_EXTRACT_UI to every input request and only starts the
    // input method while the IME is allowed.
    val interceptor: PlatformTextInputInterceptor = remember(inputModeManager, view) {
        object : PlatformTextInputInterceptor {
            override suspend fun interceptStartInputMethod(
                request: PlatformTextInputMethodRequest,
                nextHandler: PlatformTextInputSession,
            ): Nothing {
                // The flag is ORed in after the inner request has filled outAttributes, so it is
                // added to the field's own imeOptions and not overwritten by them.
                val modifiedRequest = PlatformTextInputMethodRequest { outAttributes ->
                    val inputConnection = request.createInputConnection(outAttributes)
                    outAttributes.imeOptions = outAttributes.imeOptions or
                        EditorInfo.IME_FLAG_NO_EXTRACT_UI
                    inputConnection
                }
                // Touch input, or an IME that is already showing, needs no confirm.
                if (!InputMode.Keyboard.equals(inputModeManager.inputMode) ||
                    isImeVisible(view)
                ) {
                    // This is set before collecting, so the first value emitted already starts the
                    // input method.
                    imeAllowedState.value = true
                }
                // collectLatest cancels the running startInputMethod whenever the value changes,
                // so setting imeAllowedState to false ends the input session and true starts a new
                // one.
                snapshotFlow { imeAllowedState.value }.collectLatest { allowed ->
                    if (allowed) {
                        nextHandler.startInputMethod(modifiedRequest)
                    }
                }
                // The collect above only ends by cancellation; this call gives the function its
                // Nothing return type.
                awaitCancellation()
            }
        }
    }

    val editable = enabled && !readOnly
    val resolvedOptions = keyboardOptions.let {
        // Force a sensible IME default for single-line input.
        if (it.imeAction == ImeAction.Default && singleLine) {
            // An explicit non-Default imeAction is kept.
            it.copy(imeAction = ImeAction.Done)
        } else {
            it
        }
    }
    // Explicit actions win. The single-line Done default clears focus, which also resets
    // imeAllowedState through onFocusChanged.
    val resolvedActions = keyboardActions ?: if (singleLine) {
        KeyboardActions(onDone = { focusManager.clearFocus() })
    } else {
        KeyboardActions.Default
    }

    // A press on the field while it already has focus allows the IME.
    LaunchedEffect(interactionSource) {
        interactionSource.interactions.collect { interaction ->
            if (interaction is PressInteraction.Press && hasFocus.value) {
                imeAllowedState.value = true
            }
        }
    }

    // The outset enlarges the field by RingOutset on every side so the focus
    // ring has room; the padding then pulls the content back to its original
    // bounds.
    //
    // Key handling:
    // 1) Up/Down leave the field when it is single-line, read-only or the IME
    //    is not allowed; Left/Right only when read-only.
    // 2) DirectionCenter / A / Enter allow the IME, or show the keyboard again.
    // 3) ButtonB / Back while the IME is allowed disallow it again.
    val gamepadModifier = modifier
        .outset(RingOutset)
        .focusRing(interactionSource, shape, 2.dp)
        .padding(RingOutset)
        .onFocusChanged {
            hasFocus.value = it.isFocused
            if (!it.isFocused) {
                // Leaving the field resets to the initial value, so coming back with gamepad input
                // needs another confirm.
                imeAllowedState.value = imeAllowed
            }
        }
        .onPreviewKeyEvent { keyEvent ->
            if (keyEvent.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
            when {
                keyEvent.key == Key.DirectionUp -> {
                    // While the IME is allowed on a multi-line field, Up/Down stay in the field to
                    // move the cursor.
                    if (singleLine || readOnly || imeAllowedState.value == false) {
                        focusManager.moveFocus(FocusDirection.Up); true
                    } else { false }
                }
                keyEvent.key == Key.DirectionDown -> {
                    if (singleLine || readOnly || imeAllowedState.value == false) {
                        focusManager.moveFocus(FocusDirection.Down); true
                    } else { false }
                }
                keyEvent.key == Key.DirectionLeft -> {
                    if (readOnly) {
                        focusManager.moveFocus(FocusDirection.Left); true
                    } else { false }
                }
                keyEvent.key == Key.DirectionRight -> {
                    if (readOnly) {
                        focusManager.moveFocus(FocusDirection.Right); true
                    } else { false }
                }
                else -> {
                    // Disabled or read-only fields ignore confirm and cancel keys.
                    if (editable) when {
                        keyEvent.key == Key.DirectionCenter ||
                        keyEvent.key == Key.ButtonA ||
                        keyEvent.key == Key.Enter ||
                        keyEvent.key == Key.NumPadEnter -> {
                            if (imeAllowedState.value == false) {
                                // The first confirm only allows the IME and consumes the key, so
                                // Enter does not also act as a newline or IME action.
                                imeAllowedState.value = true; true
                            } else if ((keyEvent.key == Key.DirectionCenter || keyEvent.key == Key.ButtonA) &&
                                isImeVisible(view) == false) {
                                // Only A and DPad center reopen a dismissed keyboard; Enter falls
                                // through to the field once the IME is allowed.
                                keyboardController?.show(); true
                            } else { false }
                        }
                        keyEvent.key == Key.ButtonB || keyEvent.key == Key.Back -> {
                            // ButtonB always revokes the IME; Back does so only while the IME is
                            // visible, and otherwise passes on for normal back handling.
                            if (imeAllowedState.value == true &&
                                (keyEvent.key == Key.ButtonB || isImeVisible(view))
                            ) {
                                imeAllowedState.value = false; true
                            } else { false }
                        }
                        else -> false
                    } else { false }
                }
            }
        }

    // With keyboard/gamepad input the focus ring marks the focused field, so
    // the focused indicator keeps its unfocused color.
    val isFocused by interactionSource.collectIsFocusedAsState()
    // Touch input keeps the normal focused indicator, since no ring is needed there.
    val fieldColors = if (isFocused && inputModeManager.inputMode == InputMode.Keyboard) {
        colors.copy(focusedIndicatorColor = colors.unfocusedIndicatorColor)
    } else {
        colors
    }

    // The interceptor only applies to text input started inside this block.
    InterceptPlatformTextInput(interceptor) {
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = gamepadModifier,
            enabled = enabled,
            readOnly = readOnly,
            textStyle = textStyle,
            label = label,
            placeholder = placeholder,
            leadingIcon = leadingIcon,
            trailingIcon = trailingIcon,
            prefix = prefix,
            suffix = suffix,
            supportingText = supportingText,
            isError = isError,
            visualTransformation = visualTransformation,
            keyboardOptions = resolvedOptions,
            keyboardActions = resolvedActions,
            singleLine = singleLine,
            maxLines = maxLines,
            minLines = minLines,
            interactionSource = interactionSource,
            shape = shape,
            colors = fieldColors,
        )
    }
}

/**
 * Runs [action] on key-down of a confirm key (DPad Center / Enter /
 * NumPad Enter / Space / ButtonA) and consumes the event.
 */
fun Modifier.onConfirmKey(action: () -> Unit): Modifier = this.onPreviewKeyEvent { keyEvent ->
    if (keyEvent.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
    when (keyEvent.key) {
        Key.DirectionCenter, Key.Enter, Key.NumPadEnter,
        Key.Spacebar, Key.ButtonA -> {
            // The event is consumed, so the focused element does not also handle the key.
            action()
            true
        }
        else -> false
    }
}

private fun isImeVisible(view: View): Boolean {
    // This is false when root insets are unavailable, for example before the view is attached.
    return ViewCompat.getRootWindowInsets(view)?.isVisible(WindowInsetsCompat.Type.ime()) == true
}

// Measures the content larger by [amount] on every side while reporting the
// original size, so the extra area draws outside the layout bounds.
private fun Modifier.outset(amount: Dp): Modifier = layout { measurable, constraints ->
    val outsetPx = amount.roundToPx()
    val total = outsetPx * 2
    // offset grows both minimum and maximum constraints. For example, with 3.dp at density 2,
    // outsetPx is 6 and total is 12: a 200px max width measures up to 212px and reports 200px.
    val placeable = measurable.measure(constraints.offset(total, total))
    layout(placeable.width - total, placeable.height - total) {
        // A negative offset centres the enlarged content over the original bounds.
        placeable.place(-outsetPx, -outsetPx)
    }
}

private val RingOutset = 3.dp
