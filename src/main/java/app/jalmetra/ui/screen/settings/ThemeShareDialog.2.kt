package app.jalmetra.ui.screen.settings

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import app.jalmetra.R
import app.jalmetra.theme.CommunityTerms
import app.jalmetra.theme.CommunityTheme
import app.jalmetra.theme.InstalledTheme
import app.jalmetra.theme.ShareBlocker
import app.jalmetra.theme.ThemeManager
import app.jalmetra.theme.op
import app.jalmetra.theme.shareTheme
import app.jalmetra.ui.component.FocusOnOpen
import app.jalmetra.ui.component.RingTextButton
import app.jalmetra.ui.theme.DialogDefaultFocus
import app.jalmetra.ui.theme.MenuColorScope
import app.jalmetra.ui.theme.MenuStyledAlertDialog
import app.jalmetra.ui.theme.PlainAlertDialog
import app.jalmetra.ui.theme.PluviaTheme
import kotlinx.coroutines.launch
import app.jalmetra.ui.component.focusOutline

// Report reasons: the key sent with the report and its label.
private val REPORT_REASONS = listOf(
    "inappropriate" to R.string.themes_community_report_inappropriate,
    "copyright" to R.string.themes_community_report_copyright,
    "broken" to R.string.themes_community_report_broken,
    "other" to R.string.themes_community_report_other,
)

/**
 * Alert dialog drawn in the active theme's menu style, or as the plain
 * dialog when the theme has no menu style.
 */
@Composable
private fun ThemedAlertDialog(
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    title: @Composable () -> Unit,
    text: @Composable () -> Unit,
    dismissButton: (@Composable () -> Unit)? = null,
    defaultFocus: DialogDefaultFocus = DialogDefaultFocus.Dismiss,
) {
    // The container color comes from the app theme, while the shape, content colors and elevation
    // come from the Material 3 alert dialog defaults, so both branches below look the same apart
    // from the menu style.
    val containerColor = PluviaTheme.dialogContainerColor
    val shape = AlertDialogDefaults.shape
    val iconContentColor = AlertDialogDefaults.iconContentColor
    val titleContentColor = AlertDialogDefaults.titleContentColor
    val textContentColor = AlertDialogDefaults.textContentColor
    val tonalElevation = AlertDialogDefaults.TonalElevation
    val properties = DialogProperties()
    // A null menuStyle means the active theme has no menu style. The same argument list is passed
    // positionally to both dialogs, with MenuStyledAlertDialog taking the style first, so the
    // parameter orders of the two must stay in step. The fixed Modifier and the null slot mean
    // callers cannot set either through this wrapper.
    val menuStyle = PluviaTheme.spec.menuStyle
    if (menuStyle == null) {
        PlainAlertDialog(
            onDismissRequest, confirmButton, Modifier, dismissButton, null, title, text,
            shape, containerColor, iconContentColor, titleContentColor, textContentColor,
            tonalElevation, properties, defaultFocus,
        )
    } else {
        MenuStyledAlertDialog(
            menuStyle, onDismissRequest, confirmButton, Modifier, dismissButton, null, title, text,
            shape, containerColor, iconContentColor, titleContentColor, textContentColor,
            tonalElevation, properties, defaultFocus,
        )
    }
}

/** Read-only dialog for a long community text, scrollable with the D-pad. */
@Composable
fun CommunityTextDialog(
    title: String,
    text: String,
    footer: String?,
    onDismiss: () -> Unit,
) {
    // The key handler runs outside composition, so it needs this scope to launch the scroll
    // animations.
    val scope = rememberCoroutineScope()
    val scroll = rememberScrollState()
    val textFocus = remember { FocusRequester() }
    // Distance scrolled per D-pad press.
    val step = with(LocalDensity.current) { 96.dp.toPx() }
    // The text column's requester is handed to FocusOnOpen, and defaultFocus is set to None
    // further down, so the dialog does not focus a button on its own. D-pad scrolling only works
    // while the column holds focus. The step above converts 96 dp to pixels: at density 2.0 that
    // is 192 px per press.
    FocusOnOpen(textFocus)
    MenuColorScope {
        // closeFocus lets the key handler jump to OK once the text is fully scrolled. The OK
        // button's up property sends focus back to the text column, so Down and Up move between
        // the two in a loop.
        val closeFocus = remember { FocusRequester() }
        ThemedAlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                RingTextButton(
                    onClick = onDismiss,
                    modifier = Modifier
                        .focusRequester(closeFocus)
                        .focusProperties { up = textFocus }
                        .focusOutline(CircleShape),
                ) {
                    Text(stringResource(android.R.string.ok))
                }
            },
            title = { Text(title) },
            text = {
                Column(
                    Modifier
                        .focusRequester(textFocus)
                        .onPreviewKeyEvent { event ->
                            if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                            // Only key-down events reach this point, so each press acts once. Keys
                            // other than Down and Up return false and keep their default handling.
                            when (event.key) {
                                Key.DirectionDown -> {
                                    // Down scrolls by one step while there is content below. At
                                    // the bottom it moves focus to OK instead. The event is
                                    // consumed in both cases, so the default focus search never
                                    // handles Down inside the text.
                                    if (scroll.value < scroll.maxValue) {
                                        scope.launch { scroll.animateScrollBy(step) }
                                    } else {
                                        closeFocus.requestFocus()
                                    }
                                    true
                                }
                                Key.DirectionUp -> {
                                    // Up is consumed only while the text can still scroll up. At
                                    // the top it returns false, so the focus system handles the
                                    // press as usual.
                                    if (scroll.value > 0) {
                                        scope.launch { scroll.animateScrollBy(-step) }
                                        true
                                    } else {
                                        false
                                    }
                                }
                                else -> false
                            }
                        }
                        .focusable()
                        .verticalScroll(scroll),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(
                        text = text,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                    // The footer is optional. A null footer, such as terms without a contact,
                    // leaves only the body text.
                    footer?.let {
                        Text(
                            text = it,
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            },
            defaultFocus = DialogDefaultFocus.None,
        )
    }
}

/** Button that loads the community terms and shows their copyright policy. */
@Composable
fun CopyrightPolicyButton(modifier: Modifier = Modifier) {
    // loading, terms and error are plain remember state, so they reset if the button leaves
    // composition. A non-null terms value is what opens the dialog further down.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var loading by remember { mutableStateOf(false) }
    var terms by remember { mutableStateOf<CommunityTerms?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A click while a fetch is running returns early, so only one request is in flight at a
        // time. The previous error is cleared before each new attempt.
        RingTextButton(
            onClick = {
                if (loading) return@RingTextButton
                loading = true
                error = null
                scope.launch {
                    val fetched = ThemeManager.communityTerms()
                    loading = false
                    // A success sets terms and leaves error null, which opens the policy dialog. A
                    // failure does the reverse: communityErrorText turns the exception into text
                    // shown under the button.
                    terms = fetched.getOrNull()
                    error = fetched.exceptionOrNull()?.let { communityErrorText(context, it) }
                }
            },
            modifier = Modifier.focusOutline(CircleShape),
        ) {
            // While loading, the 16 dp spinner and a 6 dp gap sit before the label, so the button
            // is wider during the fetch.
            if (loading) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                Spacer(modifier = Modifier.width(6.dp))
            }
            Text(stringResource(R.string.themes_copyright_policy))
        }
        error?.let {
            Text(
                text = it,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
        }
    }

    // Dismissing sets terms back to null, which closes the dialog. The next click fetches the
    // terms again rather than reusing the previous result.
    terms?.let { t ->
        CommunityTextDialog(
            title = stringResource(R.string.themes_copyright_policy),
            text = t.copyrightPolicy,
            footer = t.contact?.let { stringResource(R.string.themes_terms_contact, it) },
            onDismiss = { terms = null },
        )
    }
}

/** Dialog for reporting a community theme. */
@Composable
fun ReportThemeDialog(
    theme: CommunityTheme,
    onDismiss: () -> Unit,
    onSent: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // reason and details are saved per theme id, so they survive configuration changes and reset
    // when a different theme is reported. reason starts at the first key in REPORT_REASONS.
    // sending and error are not saved and start clear each time.
    var reason by rememberSaveable(theme.id) { mutableStateOf(REPORT_REASONS.first().first) }
    var details by rememberSaveable(theme.id) { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    MenuColorScope {
        // Back presses and outside taps are ignored while a report is in flight, so the dialog
        // cannot close before its result arrives.
        ThemedAlertDialog(
            onDismissRequest = { if (!sending) onDismiss() },
            confirmButton = {
                RingTextButton(
                    onClick = {
                        sending = true
                        error = null
                        scope.launch {
                            // The selected reason key and the free-text details are sent together.
                            // The details may be empty.
                            val sent = ThemeManager.reportCommunityTheme(theme.id, reason, details)
                            sending = false
                            // On success only onSent is called, so the caller decides whether to
                            // close the dialog. On failure the message appears below the form. The
                            // inputs are usable again because sending was reset before the fold.
                            sent.fold(
                                onSuccess = { onSent() },
                                onFailure = { error = communityErrorText(context, it) },
                            )
                        }
                    },
                    modifier = Modifier.focusOutline(CircleShape),
                    enabled = reason.isNotBlank() && !sending,
                ) {
                    Text(stringResource(android.R.string.ok))
                }
            },
            dismissButton = {
                RingTextButton(
                    onClick = onDismiss,
                    modifier = Modifier.focusOutline(CircleShape),
                    enabled = !sending,
                ) {
                    Text(stringResource(android.R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.themes_community_report_title, theme.name)) },
            text = {
                Column(
                    Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Each row is the selectable element with the radio role, and its RadioButton
                    // has a null onClick. A tap or D-pad press anywhere on the row therefore
                    // selects that reason, and accessibility treats the row as one radio item.
                    REPORT_REASONS.forEach { (value, label) ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .focusOutline(RoundedCornerShape(8.dp))
                                .selectable(
                                    selected = reason == value,
                                    enabled = !sending,
                                    role = Role.RadioButton,
                                    onClick = { reason = value },
                                )
                                .padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            RadioButton(selected = reason == value, onClick = null, enabled = !sending)
                            Text(
                                text = stringResource(label),
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                    // The details box shows between 2 and 4 lines. The length of the text is not
                    // checked here.
                    OutlinedTextField(
                        value = details,
                        onValueChange = { details = it },
                        enabled = !sending,
                        label = {
                            ProvideTextStyle(MaterialTheme.typography.bodySmall) {
                                Text(stringResource(R.string.themes_community_report_details))
                            }
                        },
                        shape = RoundedCornerShape(8.dp),
                        minLines = 2,
                        maxLines = 4,
                        textStyle = MaterialTheme.typography.bodyMedium.copy(
                            color = MaterialTheme.colorScheme.onSurface,
                        ),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // The error grows from the top with a bouncy low-stiffness spring plus a 300
                    // ms fade-in, and shrinks back with a 150 ms fade-out. Clipping is off, so the
                    // spring overshoot is not cut at the bounds.
                    AnimatedVisibility(
                        visible = error != null,
                        enter = expandVertically(
                            animationSpec = spring(
                                dampingRatio = Spring.DampingRatioMediumBouncy,
                                stiffness = Spring.StiffnessLow,
                            ),
                            expandFrom = Alignment.Top,
                            clip = false,
                        ) + fadeIn(animationSpec = tween(300)),
                        exit = shrinkVertically(
                            animationSpec = spring(
                                dampingRatio = Spring.DampingRatioMediumBouncy,
                                stiffness = Spring.StiffnessLow,
                            ),
                            shrinkTowards = Alignment.Top,
                            clip = false,
                        ) + fadeOut(animationSpec = tween(150)),
                    ) {
                        // orEmpty gives Text a non-null string. During the exit animation error is
                        // already null, so the fading line is blank.
                        Text(
                            text = error.orEmpty(),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                }
            },
        )
    }
}

/**
 * Shares an installed theme with the community, or updates its listing when
 * this device shared it before.
 */
@Composable
fun ShareThemeDialog(
    theme: InstalledTheme,
    onDismiss: () -> Unit,
    onShared: (InstalledTheme) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The keyboard controller can be null, which is why every hide call on it uses a safe call.
    val keyboard = LocalSoftwareKeyboardController.current
    // A theme shared from this device before is updated rather than shared anew.
    val editing = theme.sharedFromHere

    // The form fields are saved per theme id, so they persist across configuration changes but
    // start over for another theme. name starts from the installed theme's name.
    var name by rememberSaveable(theme.id) { mutableStateOf(theme.name) }
    // Default description crediting the original author of someone else's theme.
    val author = theme.author?.takeIf { !theme.native && !theme.sharedFromHere }
    val basedOn = author?.let { stringResource(R.string.themes_share_based_on, theme.name, it) }
    // The description starts as the credit when there is one, otherwise as the theme's own
    // description, or an empty string if that is null.
    var description by rememberSaveable(theme.id) {
        mutableStateOf(basedOn ?: theme.description.orEmpty())
    }
    // The display name is prefilled from the current value of ThemeManager.shareDisplayName.
    var displayName by rememberSaveable(theme.id) { mutableStateOf(ThemeManager.shareDisplayName.value) }
    // Acceptance of the terms starts unchecked for each theme, and the send button requires it.
    var termsAccepted by rememberSaveable(theme.id) { mutableStateOf(false) }
    // These flags and results are plain remember state, so a configuration change clears them. The
    // effects below then load the terms, and the listing when editing, once more.
    var terms by remember { mutableStateOf<CommunityTerms?>(null) }
    var termsError by remember { mutableStateOf<String?>(null) }
    var sending by remember { mutableStateOf(false) }
    var sendError by remember { mutableStateOf<String?>(null) }
    // The existing community listing, once loaded.
    var listed by remember { mutableStateOf<CommunityTheme?>(null) }
    // Bumped to load the terms again after a failure.
    var termsAttempt by remember { mutableIntStateOf(0) }
    var showTerms by remember { mutableStateOf(false) }
    // This requester lets the Next action of the display name field move focus into the name
    // field.
    val nameFocus = remember { FocusRequester() }

    // When updating, fill fields still at their defaults from the existing listing.
    LaunchedEffect(theme.id) {
        // The effect runs once per theme id, and only for a theme that has a community id and was
        // shared from here. Otherwise the form keeps its defaults and listed stays null.
        val communityId = theme.communityId ?: return@LaunchedEffect
        if (!editing) return@LaunchedEffect
        // A null listing leaves everything untouched. Each field is replaced only while it still
        // holds its starting value: the name only when blank, the description only when equal to
        // its default, the display name only when blank. For example, when editing a theme with a
        // null description the default is an empty string, so an untouched empty box takes the
        // listing's description, while any text the user has typed is kept.
        ThemeManager.sharedListing(communityId)?.let { listing ->
            listed = listing
            if (name.isBlank()) name = listing.name
            if (description == (basedOn ?: theme.description.orEmpty())) {
                description = listing.description.orEmpty()
            }
            if (displayName.isBlank()) displayName = listing.authorName.orEmpty()
        }
    }

    // Keyed on termsAttempt, so the terms load when the dialog opens and again after each tap on
    // the error text. The error is cleared first, so the spinner shows during a retry while terms
    // is still null.
    LaunchedEffect(termsAttempt) {
        termsError = null
        ThemeManager.communityTerms()
            .onSuccess { terms = it }
            .onFailure { termsError = communityErrorText(context, it) }
    }

    MenuColorScope {
        // As in the report dialog, dismissal is refused while a send is running.
        ThemedAlertDialog(
            onDismissRequest = { if (!sending) onDismiss() },
            confirmButton = {
                RingTextButton(
                    onClick = {
                        keyboard?.hide()
                        sending = true
                        sendError = null
                        scope.launch {
                            // The share call runs through ThemeManager.op with the "shareTheme"
                            // label, and its result is folded below. termsVersion records which
                            // terms were accepted. terms is non-null whenever the button is
                            // enabled, so orEmpty only satisfies the type.
                            val shared = ThemeManager.op("shareTheme") {
                                ThemeManager.shareTheme(
                                    id = theme.id,
                                    name = name,
                                    description = description,
                                    authorName = displayName,
                                    termsVersion = terms?.version.orEmpty(),
                                )
                            }
                            // sending is reset before the result is handled, so on failure the
                            // fields and buttons become usable again. On success onShared receives
                            // the installed theme this dialog was opened with, and then the dialog
                            // asks to be dismissed.
                            sending = false
                            shared.fold(
                                onSuccess = {
                                    onShared(theme)
                                    onDismiss()
                                },
                                onFailure = { sendError = communityErrorText(context, it) },
                            )
                        }
                    },
                    modifier = Modifier.focusOutline(CircleShape),
                    enabled = name.isNotBlank() && displayName.isNotBlank() &&
                        termsAccepted && terms != null && !sending,
                ) {
                    // The button is enabled only with a name and display name that are not blank,
                    // accepted and loaded terms, and no send running. Its label says update only
                    // once a listing has loaded, so it can differ from the title. The title uses
                    // editing at once, while listed stays null until the fetch returns, or stays
                    // null if the fetch finds nothing.
                    Text(stringResource(
                        if (listed != null) R.string.themes_share_update else R.string.themes_share_confirm,
                    ))
                }
            },
            dismissButton = {
                RingTextButton(
                    onClick = onDismiss,
                    modifier = Modifier.focusOutline(CircleShape),
                    enabled = !sending,
                ) {
                    Text(stringResource(android.R.string.cancel))
                }
            },
            title = {
                Text(stringResource(
                    if (editing) R.string.themes_share_update else R.string.themes_share_title,
                ))
            },
            text = {
                val fieldCorners = RoundedCornerShape(50)
                Column(
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // The community intro and the storefront note are joined with a blank line
                    // between them into one muted block.
                    Text(
                        text = listOfNotNull(
                            stringResource(R.string.themes_share_intro_community),
                            stringResource(R.string.themes_share_storefront),
                        ).joinToString("\n\n"),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // Next on the display name moves focus to the name field. Done on the name
                    // field only hides the keyboard and does not submit, so sending always goes
                    // through the button.
                    OutlinedTextField(
                        value = displayName,
                        onValueChange = { displayName = it },
                        enabled = !sending,
                        label = { Text(stringResource(R.string.themes_share_display_name)) },
                        supportingText = { Text(stringResource(R.string.themes_share_display_name_hint)) },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                        keyboardActions = KeyboardActions(onNext = { nameFocus.requestFocus() }),
                        modifier = Modifier.fillMaxWidth(),
                        shape = fieldCorners,
                    )
                    OutlinedTextField(
                        value = name,
                        onValueChange = { name = it },
                        enabled = !sending,
                        label = { Text(stringResource(R.string.themes_community_name)) },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { keyboard?.hide() }),
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(nameFocus),
                        shape = fieldCorners,
                    )
                    // The description has no IME action, so Enter adds a line. The box grows from
                    // 2 to 5 lines.
                    OutlinedTextField(
                        value = description,
                        onValueChange = { description = it },
                        enabled = !sending,
                        label = { Text(stringResource(R.string.themes_community_description)) },
                        minLines = 2,
                        maxLines = 5,
                        modifier = Modifier.fillMaxWidth(),
                        shape = fieldCorners,
                    )
                    // The order of the branches matters. An error wins over the spinner, and the
                    // checkbox appears only once the terms have loaded, so acceptance can only be
                    // given for a known terms version.
                    when {
                        // Tapping the error loads the terms again.
                        termsError != null -> Text(
                            text = termsError.orEmpty(),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.error,
                            modifier = Modifier
                                .focusOutline(RoundedCornerShape(8.dp))
                                .clickable(enabled = !sending) { termsAttempt++ }
                                .padding(8.dp),
                        )
                        terms == null -> Box(
                            contentAlignment = Alignment.Center,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(8.dp),
                        ) {
                            CircularProgressIndicator(strokeWidth = 3.dp)
                        }
                        else -> Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // The checkbox only flips termsAccepted. It is locked while sending so
                            // acceptance cannot change during a send.
                            Checkbox(
                                checked = termsAccepted,
                                onCheckedChange = { termsAccepted = it },
                                enabled = !sending,
                            )
                            // The link in the sentence sets showTerms, which opens the upload
                            // terms dialog at the end of this function.
                            TermsAgreementText(onClick = { showTerms = true })
                        }
                    }
                    AnimatedVisibility(
                        visible = sendError != null,
                        enter = expandVertically(
                            animationSpec = spring(
                                dampingRatio = Spring.DampingRatioMediumBouncy,
                                stiffness = Spring.StiffnessLow,
                            ),
                            expandFrom = Alignment.Top,
                            clip = false,
                        ) + fadeIn(animationSpec = tween(300)),
                        exit = shrinkVertically(
                            animationSpec = spring(
                                dampingRatio = Spring.DampingRatioMediumBouncy,
                                stiffness = Spring.StiffnessLow,
                            ),
                            shrinkTowards = Alignment.Top,
                            clip = false,
                        ) + fadeOut(animationSpec = tween(150)),
                    ) {
                        Text(
                            text = sendError.orEmpty(),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                }
            },
        )
    }

    // terms is a delegated state property, so it is copied into a local val to allow the smart
    // cast. The terms dialog shows only while the flag is set and the terms are loaded.
    val shownTerms = terms
    if (showTerms && shownTerms != null) {
        CommunityTextDialog(
            title = stringResource(R.string.themes_share_terms_title),
            text = shownTerms.uploadTerms,
            footer = shownTerms.contact?.let { stringResource(R.string.themes_terms_contact, it) },
            onDismiss = { showTerms = false },
        )
    }
}

/** The terms agreement sentence; its terms link calls [onClick]. */
@Composable
internal fun TermsAgreementText(onClick: () -> Unit) {
    // The link text is formatted into the full sentence and then found again by text search, so
    // only that span becomes clickable, wherever the translation places it.
    val linkText = stringResource(R.string.themes_share_terms_link)
    val full = stringResource(R.string.themes_share_terms_agree, linkText)
    val linkStyles = TextLinkStyles(
        style = SpanStyle(
            color = MaterialTheme.colorScheme.primary,
            textDecoration = TextDecoration.Underline,
        ),
    )
    val linkStart = full.indexOf(linkText)
    val annotated = buildAnnotatedString {
        // The link is placed where the translation puts it; if the sentence
        // doesn't contain it, it is appended after the sentence.
        if (linkStart < 0) {
            // With no match, the whole sentence is written as-is, followed by a space and the
            // link. The link text may then appear twice, once plain and once linked.
            append(full)
            append(" ")
            pushLink(LinkAnnotation.Clickable(
                tag = "terms",
                styles = linkStyles,
                linkInteractionListener = { onClick() },
            ))
            append(linkText)
            pop()
        } else {
            append(full.substring(0, linkStart))
            pushLink(LinkAnnotation.Clickable(
                tag = "terms",
                styles = linkStyles,
                linkInteractionListener = { onClick() },
            ))
            append(linkText)
            pop()
            append(full.substring(linkStart + linkText.length))
        }
    }
    // The link styling and click handling travel inside the annotated string, so a plain Text is
    // enough and no separate click modifier is needed.
    Text(
        annotated,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * Asks for a theme name and passes it trimmed to onConfirm, so "  Dusk " is confirmed as "Dusk".
 * Blank input disables both the button and the keyboard Done action. The value is remembered
 * without a key, so a later change to initial is ignored while the dialog stays composed. The
 * dialog never closes itself, so callers dismiss it after onConfirm.
 */
@Composable
fun ThemeNameDialog(
    title: String,
    initial: String,
    confirmLabel: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    var value by rememberSaveable { mutableStateOf(initial) }
    MenuColorScope {
        ThemedAlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                RingTextButton(
                    onClick = { onConfirm(value.trim()) },
                    modifier = Modifier.focusOutline(CircleShape),
                    enabled = value.isNotBlank(),
                ) {
                    // The button content comes from ConfirmLabel built from confirmLabel, invoked
                    // with that object as the receiver.
                    with(ConfirmLabel(confirmLabel)) { invoke() }
                }
            },
            dismissButton = {
                RingTextButton(
                    onClick = onDismiss,
                    modifier = Modifier.focusOutline(CircleShape),
                ) {
                    Text(stringResource(android.R.string.cancel))
                }
            },
            title = { Text(title) },
            text = {
                OutlinedTextField(
                    value = value,
                    onValueChange = { value = it },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(
                        onDone = { if (value.isNotBlank()) onConfirm(value.trim()) },
                    ),
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(50),
                )
            },
        )
    }
}

/** Asks which installed theme to share, or offers to make a new one. */
@Composable
fun ShareThemePickerDialog(
    themes: List<InstalledTheme>,
    onDismiss: () -> Unit,
    onPick: (InstalledTheme) -> Unit,
    onNewTheme: () -> Unit,
) {
    // The confirm button makes a new theme instead of picking one, and picking happens by clicking
    // a row. Nothing here closes the dialog, so onPick and onNewTheme must handle that.
    MenuColorScope {
        ThemedAlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                RingTextButton(
                    onClick = onNewTheme,
                    modifier = Modifier.focusOutline(CircleShape),
                ) {
                    Text(stringResource(R.string.themes_share_pick_new))
                }
            },
            dismissButton = {
                RingTextButton(
                    onClick = onDismiss,
                    modifier = Modifier.focusOutline(CircleShape),
                ) {
                    Text(stringResource(android.R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.themes_share_pick_title)) },
            text = {
                LazyColumn(modifier = Modifier.fillMaxWidth()) {
                    // Rows are keyed by theme id, and LazyColumn requires distinct keys, so the
                    // ids in themes must be unique. An empty list shows an empty area, leaving
                    // only the new-theme and cancel buttons.
                    items(themes, key = { it.id }) { item ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .focusOutline(RoundedCornerShape(8.dp))
                                .clickable { onPick(item) }
                                .padding(vertical = 8.dp, horizontal = 4.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    text = item.name,
                                    style = MaterialTheme.typography.bodyLarge,
                                    fontWeight = FontWeight.Medium,
                                )
                                // The subtitle always starts with the version. A theme shared from
                                // here adds the lowercased share sticker label. Otherwise an
                                // author is added when present, and with neither only the version
                                // is shown. For example, version 3 with an author gives "3 · "
                                // followed by the author.
                                Text(
                                    text = when {
                                        item.sharedFromHere -> "${item.version} · " +
                                            stringResource(R.string.themes_share_sticker).lowercase()
                                        item.author != null -> "${item.version} · ${item.author}"
                                        else -> item.version.toString()
                                    },
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                    }
                }
            },
        )
    }
}

/** Explains why the theme cannot be shared. */
@Composable
fun ShareBlockedDialog(
    blocker: ShareBlocker,
    onDismiss: () -> Unit,
) {
    // Only an OK button is offered, and it calls the same onDismiss as a back press or outside
    // tap.
    MenuColorScope {
        ThemedAlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                RingTextButton(
                    onClick = onDismiss,
                    modifier = Modifier.focusOutline(CircleShape),
                ) {
                    Text(stringResource(android.R.string.ok))
                }
            },
            title = { Text(stringResource(R.string.themes_share_blocked_title)) },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // Each entry from blocker.lines() becomes its own bullet row. The bullet is a
                    // separate Text, so wrapped lines stay indented past it.
                    blocker.lines().forEach { line ->
                        Row {
                            Text(
                                "•",
                                style = MaterialTheme.typography.bodyLarge,
                                modifier = Modifier.padding(end = 8.dp),
                            )
                            Text(
                                line,
                                style = MaterialTheme.typography.bodyLarge,
                            )
                        }
                    }
                }
            },
        )
    }
}

/**
 * Confirms deleting a community theme by name. The delete label is tinted with the error color,
 * and focus defaults to Dismiss, so Cancel is the default target. onConfirm does not close the
 * dialog, so the caller must.
 */
@Composable
fun DeleteCommunityThemeDialog(
    theme: CommunityTheme,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    MenuColorScope {
        ThemedAlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                RingTextButton(
                    onClick = onConfirm,
                    modifier = Modifier.focusOutline(CircleShape),
                ) {
                    Text(
                        stringResource(R.string.themes_community_delete),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            },
            dismissButton = {
                RingTextButton(
                    onClick = onDismiss,
                    modifier = Modifier.focusOutline(CircleShape),
                ) {
                    Text(stringResource(android.R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.themes_community_delete)) },
            text = { Text(stringResource(R.string.themes_community_delete_confirm, theme.name)) },
        )
    }
}

/**
 * Prompts for sign-in before a community action. defaultFocus is Confirm, so the sign-in button is
 * the default target, unlike the other dialogs that keep the Dismiss default. onSignIn does not
 * close the dialog, so the caller must.
 */
@Composable
fun ThemeSignInNeededDialog(
    onDismiss: () -> Unit,
    onSignIn: () -> Unit,
) {
    MenuColorScope {
        ThemedAlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                RingTextButton(
                    onClick = onSignIn,
                    modifier = Modifier.focusOutline(CircleShape),
                ) {
                    Text(stringResource(R.string.themes_community_sign_in))
                }
            },
            dismissButton = {
                RingTextButton(
                    onClick = onDismiss,
                    modifier = Modifier.focusOutline(CircleShape),
                ) {
                    Text(stringResource(android.R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.themes_community_sign_in)) },
            text = { Text(stringResource(R.string.themes_community_sign_in_message)) },
            defaultFocus = DialogDefaultFocus.Confirm,
        )
    }
}
