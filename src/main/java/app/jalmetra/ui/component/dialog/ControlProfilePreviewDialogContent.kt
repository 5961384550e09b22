/*
 * Renders the body of a control-profile preview dialog as a column: a title row with a close
 * button, a preview area, a divider and a bottom action row. Every preview input is passed
 * unchanged to ControlProfilePreviewBoxContent. The caller owns the expandedSections state, so
 * which sections are expanded lasts beyond this composable. Both the close icon and the Cancel
 * button call onDismiss. The confirm button appears only when onConfirm and action.confirmLabel
 * are both non-null.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.jalmetra.R
import app.jalmetra.ui.component.focusOnOpen
import app.jalmetra.ui.component.RingFilledTonalButton
import app.jalmetra.ui.component.RingIconButton
import app.jalmetra.ui.component.RingTextButton
import app.jalmetra.ui.theme.PluviaTheme

@Composable
internal fun ControlProfilePreviewDialogContent(
    action: ProfilePreviewAction,
    onDismiss: () -> Unit,
    expandedSections: MutableState<Set<String>>,
    screenSize: String,
    physicalBindings: List<PhysicalButtonBindingEntity>,
    radialBindings: List<RadialMenuBindingEntity>,
    onConfirm: (() -> Unit)?,
) {
    Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f gives the name all width not used by the icon, which keeps the close
            // button pinned to the end.
            Text(text = action.preview.name, modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            RingIconButton(onClick = onDismiss, modifier = Modifier.focusOnOpen()) {
                Icon(
                    imageVector = Icons.Filled.Close,
                    contentDescription = stringResource(R.string.control_profile_dialog_cancel),
                )
            }
        }
        // Weight 1f gives the preview all the height left after the title row, divider and button
        // row, so the buttons stay on screen.
        BoxWithConstraints(modifier = Modifier.weight(1f)) {
            ControlProfilePreviewBoxContent(
                action = action,
                expandedSections = expandedSections,
                screenSize = screenSize,
                physicalBindings = physicalBindings,
                radialBindings = radialBindings,
            )
        }
        HorizontalDivider()
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.End,
        ) {
            RingTextButton(onClick = onDismiss) {
                Text(stringResource(R.string.control_profile_dialog_cancel))
            }
            // confirmLabel is only checked for null here; its text is never shown.
            if (onConfirm != null && action.confirmLabel != null) {
                RingFilledTonalButton(
                    onClick = onConfirm,
                    colors = PluviaTheme.tonalButtonColors(),
                ) {
                    // The label comes from the action's subtype, so an Import action shows the
                    // gamepad_panel_import string. The when must cover Apply, Import and Share.
                    Text(
                        when (action) {
                            is ProfilePreviewAction.Apply -> stringResource(R.string.gamepad_panel_apply)
                            is ProfilePreviewAction.Import -> stringResource(R.string.gamepad_panel_import)
                            is ProfilePreviewAction.Share -> stringResource(R.string.gamepad_panel_share)
                        },
                    )
                }
            }
        }
    }
}
