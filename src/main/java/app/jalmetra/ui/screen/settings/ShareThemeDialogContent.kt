/*
 * Renders the share form, where every field and flag lives in a MutableState owned by the caller,
 * so edits land straight in the caller's state and the caller reads them back when sending. While
 * sending is true the three text fields and the rights toggle are disabled. The area below the
 * fields picks one of three states: loaded terms show the rights checkbox and a terms button, a
 * terms error shows the message and a retry button, and anything else shows a spinner. Both terms
 * controls only set showTerms, and retry only bumps termsAttempt, leaving the loading and the
 * display of the agreement to the caller.
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp

import app.jalmetra.R
import app.jalmetra.ui.component.NoExtractOutlinedTextField
import app.jalmetra.ui.component.focusOutline

/**
 * Body of the share dialog: the theme's name, description and author fields,
 * the rights confirmation once the agreement has loaded, and any error.
 */
@Composable
internal fun ShareThemeDialogContent(
    error: MutableState<String?>,
    themeName: MutableState<String>,
    themeDescription: MutableState<String>,
    themeAuthor: MutableState<String>,
    rights: MutableState<Boolean>,
    termsFocus: FocusRequester,
    sending: MutableState<Boolean>,
    terms: MutableState<String?>,
    showTerms: MutableState<Boolean>,
    termsError: MutableState<String?>,
    termsAttempt: MutableIntState,
) {
    // Remembered once here so the same instance drives the Column's scrolling and the error effect
    // below; the column scrolls because the fields plus the terms block can be taller than the
    // dialog.
    val scrollState = rememberScrollState()

    // Bring a newly reported error, shown at the bottom, into view.
    LaunchedEffect(error.value) {
        // The effect restarts each time error.value changes; clearing the error to null leaves the
        // scroll where it is.
        // The error text is the column's last child, so scrolling to maxValue brings it into view.
        scrollToEndIfError(scrollState, error)
    }

    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(scrollState),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Single-line with ImeAction.Next, so the keyboard offers to move on to the description
        // rather than insert a newline.
        NoExtractOutlinedTextField(
            value = themeName.value,
            onValueChange = { themeName.value = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = !sending.value,
            label = { Text(text = stringResource(R.string.themes_share_name_label)) },
            placeholder = { Text(text = stringResource(R.string.themes_share_name_hint)) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Sentences,
                imeAction = ImeAction.Next,
            ),
        )

        // Grows from two to four visible lines and sets no imeAction, so it behaves as a
        // multi-line field.
        NoExtractOutlinedTextField(
            value = themeDescription.value,
            onValueChange = { themeDescription.value = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = !sending.value,
            label = { Text(text = stringResource(R.string.themes_share_description_label)) },
            minLines = 2,
            maxLines = 4,
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Sentences,
            ),
        )

        // Words capitalization suits a name, and ImeAction.Done marks it as the last field of the
        // form.
        NoExtractOutlinedTextField(
            value = themeAuthor.value,
            onValueChange = { themeAuthor.value = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = !sending.value,
            label = { Text(text = stringResource(R.string.themes_share_author_label)) },
            supportingText = { Text(text = stringResource(R.string.themes_share_author_hint)) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Words,
                imeAction = ImeAction.Done,
            ),
        )

        // Branch order matters: a loaded agreement wins over termsError, so an error left set
        // after a later successful load stays hidden.
        when {
            terms.value != null -> {
                // The rights confirmation only appears once the agreement has loaded.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusOutline(RoundedCornerShape(8.dp))
                        .toggleable(
                            value = rights.value,
                            enabled = !sending.value,
                            role = Role.Checkbox,
                            onValueChange = { rights.value = it },
                        )
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // onCheckedChange is null so the box only mirrors rights.value; the Row's
                    // toggleable handles the click and exposes the whole row as one checkbox, so
                    // tapping the label text toggles it too.
                    Checkbox(
                        checked = rights.value,
                        onCheckedChange = null,
                        enabled = !sending.value,
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    // Clicking the agreement text opens the terms the same way the button below
                    // does, by setting showTerms to true.
                    TermsAgreementText(onClick = { showTerms.value = true })
                }

                // termsFocus is attached only here, so the caller can move focus to this button
                // only while terms are loaded and this branch is composed.
                TextButton(
                    modifier = Modifier.focusRequester(termsFocus).focusOutline(CircleShape),
                    onClick = { showTerms.value = true },
                ) { Text(text = stringResource(R.string.themes_share_terms_title)) }
            }
            termsError.value != null -> {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The branch already checked that termsError is non-null, but a MutableState
                    // value cannot be smart-cast, so the elvis fallback is only there to satisfy
                    // the type.
                    Text(
                        text = stringResource(
                            R.string.themes_share_terms_error,
                            termsError.value ?: "",
                        ),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                    // Each tap raises termsAttempt by one, for example 0 to 1, giving anything
                    // that observes the counter a new value; nothing here clears termsError or
                    // retries by itself.
                    TextButton(
                        modifier = Modifier.focusOutline(CircleShape),
                        onClick = {
                            termsAttempt.intValue++
                        },
                    ) { Text(text = stringResource(R.string.themes_share_terms_retry)) }
                }
            }
            else -> {
                // Shown while terms and termsError are both null, meaning the agreement has
                // neither loaded nor failed yet.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    horizontalArrangement = Arrangement.Center,
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                }
            }
        }

        // This general error is separate from termsError, so both messages can appear at once;
        // nothing is drawn while it is null.
        error.value?.let { message: String ->
            Text(
                text = message,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}
