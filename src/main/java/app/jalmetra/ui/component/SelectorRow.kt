package app.jalmetra.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ArrowDropUp
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.jalmetra.ui.theme.PluviaTheme
import app.jalmetra.ui.theme.defaultThemedMenuProperties

/**
 * A quick-menu picker: the current choice [label] (with an optional [description] under it) and
 * an arrow; activating it calls [onExpandedChange] and, while [expanded], drops down the items
 * that [menuItems] composes. The requester handed to [menuItems] is focused when the menu opens,
 * so the item that takes it (the current choice) gets focus.
 */
@Composable
fun SelectorRow(
    label: String,
    accentColor: Color,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    requester: FocusRequester? = null,
    description: String? = null,
    menuItems: @Composable (FocusRequester) -> Unit,
) {
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    val shape = PluviaTheme.shape(14.dp)
    val menuRequester = remember { FocusRequester() }
    Box(modifier = modifier.padding(horizontal = 8.dp, vertical = 2.dp)) {
        Row(
            modifier = Modifier
                .clip(shape)
                .background(
                    if (focused) accentColor.copy(alpha = 0.16f)
                    else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.18f),
                )
                .border(if (focused) 2.dp else 0.dp, if (focused) accentColor.copy(alpha = 0.7f) else Color.Transparent, shape)
                .then(if (requester != null) Modifier.focusRequester(requester) else Modifier)
                .ringClickable(shape = shape, interactionSource = source) { onExpandedChange(!expanded) }
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    text = label,
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                if (description != null) {
                    Text(
                        text = description,
                        style = MaterialTheme.typography.bodySmall,
                        color = PluviaTheme.colors.textMuted,
                    )
                }
            }
            Icon(
                imageVector = if (expanded) Icons.Filled.ArrowDropUp else Icons.Filled.ArrowDropDown,
                contentDescription = null,
                tint = accentColor,
            )
        }
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { onExpandedChange(false) },
            properties = defaultThemedMenuProperties,
            containerColor = PluviaTheme.menuContainerColor,
            shape = PluviaTheme.menuShape(MaterialTheme.shapes.extraSmall),
            border = PluviaTheme.menuBorder,
        ) {
            FocusOnOpen(menuRequester)
            menuItems(menuRequester)
        }
    }
}

/**
 * One item of a [SelectorRow] menu. [content] gets the background that marks the item while it
 * has focus (the accent tint, transparent otherwise). A non-null [requester] is attached to the
 * item, so it can take focus when the menu opens.
 */
@Composable
fun SelectorMenuItem(
    accentColor: Color,
    onClick: () -> Unit,
    requester: FocusRequester? = null,
    content: @Composable (Color) -> Unit,
) {
    val source = remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    val selectedBackground = if (focused) accentColor.copy(alpha = 0.16f) else Color.Transparent
    DropdownMenuItem(
        text = { content(selectedBackground) },
        onClick = onClick,
        modifier = if (requester != null) Modifier.focusRequester(requester) else Modifier,
        interactionSource = source,
    )
}
