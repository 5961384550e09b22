/*
 * Lays out one installed theme's action controls in a fixed order, with no container of its own,
 * so they land in whatever row or scope the caller composes them in. Update, options toggle,
 * share, rename and delete call the caller's callbacks directly. The two reorder buttons instead
 * hand a suspend block to onAction, so the caller decides when that block runs. Updating,
 * expansion and first/last position all come in as parameters, and the composable keeps no state
 * of its own.
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.jalmetra.R
import app.jalmetra.theme.InstalledTheme
import app.jalmetra.theme.ThemeOption
import app.jalmetra.theme.themeManagerMove
import app.jalmetra.ui.component.focusOutline

/**
 * The action buttons of [InstalledThemeCard]: update, options toggle, reordering,
 * share/rename and delete.
 */
@Composable
internal fun InstalledThemeCardActions(
    theme: InstalledTheme,
    visibleOptions: List<ThemeOption>,
    isExpanded: Boolean,
    isUpdating: Boolean,
    onUpdate: () -> Unit,
    onToggleExpanded: () -> Unit,
    onShare: () -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit,
    onAction: (onComplete: (suspend () -> Unit)?) -> Unit,
    rowFocusRequester: FocusRequester,
    isFirst: Boolean,
    isLast: Boolean,
) {
    // --- Update to <version> (non-custom themes with an update available) ---
    theme.updateAvailable?.takeIf { !theme.custom }?.let { newVersion ->
        if (isUpdating) {
            // While isUpdating is true, the spinner takes the place of the update button, so it
            // can't be pressed again until the caller clears the flag.
            CircularProgressIndicator(
                modifier = Modifier
                    .padding(horizontal = 12.dp)
                    .size(20.dp),
                strokeWidth = 2.dp,
            )
        } else {
            TextButton(
                onClick = onUpdate,
                modifier = Modifier.focusOutline(CircleShape),
            ) {
                // One ellipsized line capped at 160dp keeps a long version string from pushing the
                // later buttons out of the row.
                Text(
                    stringResource(R.string.themes_update_to, newVersion),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    modifier = Modifier.widthIn(max = 160.dp),
                )
            }
        }
    }

    // --- Expand/collapse the options ---
    if (visibleOptions.isNotEmpty()) {
        // Here rowFocusRequester is attached only to this button, so when visibleOptions is empty
        // this composable attaches it to nothing.
        TextButton(
            onClick = onToggleExpanded,
            modifier = Modifier
                .focusRequester(rowFocusRequester)
                .focusOutline(CircleShape),
        ) {
            // The content description is null because the Text beside it already labels the
            // button.
            Icon(
                if (isExpanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                contentDescription = null,
            )
            Text(stringResource(R.string.themes_options))
        }
    }

    // --- Move up / down ---
    IconButton(
        onClick = { onAction { themeManagerMove(true, theme.id) } },
        enabled = !isFirst,
        modifier = Modifier.focusOutline(CircleShape),
    ) {
        // Passing true moves the theme up and false moves it down. The button is disabled for the
        // first theme, since it has nowhere higher to go.
        Icon(Icons.Default.KeyboardArrowUp, contentDescription = stringResource(R.string.themes_move_up))
    }
    // This mirrors the up button and is disabled when isLast is true.
    IconButton(
        onClick = { onAction { themeManagerMove(false, theme.id) } },
        enabled = !isLast,
        modifier = Modifier.focusOutline(CircleShape),
    ) {
        Icon(Icons.Default.KeyboardArrowDown, contentDescription = stringResource(R.string.themes_move_down))
    }

    // Custom themes get a labelled share button plus rename. Other themes get only an icon-only
    // share button.
    if (theme.custom) {
        TextButton(
            onClick = onShare,
            modifier = Modifier.focusOutline(CircleShape),
        ) {
            // Again there is no content description, because the Text after the spacer carries the
            // label.
            Icon(Icons.Default.Upload, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(4.dp))
            // The label switches to R.string.themes_update when theme.sharedFromHere is true,
            // otherwise it uses R.string.themes_share.
            Text(
                stringResource(if (theme.sharedFromHere) R.string.themes_update else R.string.themes_share),
                maxLines = 1,
            )
        }
        IconButton(onClick = onRename, modifier = Modifier.focusOutline(CircleShape)) {
            Icon(Icons.Default.Edit, contentDescription = stringResource(R.string.themes_edit_title))
        }
    } else {
        IconButton(onClick = onShare, modifier = Modifier.focusOutline(CircleShape)) {
            // With no visible text, the content description is the only label, and it switches on
            // sharedFromHere just as the custom label does.
            Icon(
                Icons.Default.Upload,
                contentDescription = stringResource(
                    if (theme.sharedFromHere) R.string.themes_share_update else R.string.themes_share,
                ),
            )
        }
    }
    // Delete appears for every theme and calls onDelete directly, so any confirmation is up to
    // that callback.
    IconButton(onClick = onDelete, modifier = Modifier.focusOutline(CircleShape)) {
        Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.action_delete))
    }
}
