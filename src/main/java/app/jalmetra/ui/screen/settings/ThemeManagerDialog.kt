package app.jalmetra.ui.screen.settings

import android.content.Context
import android.graphics.Color as AndroidColor
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.jalmetra.PrefManager
import app.jalmetra.R
import app.jalmetra.service.SteamService
import app.jalmetra.theme.CommunityTheme
import app.jalmetra.theme.InstalledTheme
import app.jalmetra.theme.ShareBlocker
import app.jalmetra.theme.ThemeManager
import app.jalmetra.theme.ThemeOption
import app.jalmetra.theme.sound.InstalledSoundPack
import app.jalmetra.ui.component.ThemedSlider
import app.jalmetra.ui.component.RingTextButton
import app.jalmetra.ui.component.dialog.AccountSignInDialog
import app.jalmetra.ui.component.focusOutline
import app.jalmetra.ui.theme.PlainAlertDialog
import app.jalmetra.ui.theme.PluviaTheme
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The theme manager's tabs, in the order they are shown: a tab's ordinal is its index. */
enum class ThemeTab { INSTALLED, COMMUNITY, STEAM_DECK, SOUNDS }

/**
 * The theme manager, opened from the settings screen: the installed themes, the community
 * gallery, the theme store and the sound packs in tabs, with the dialogs their actions open.
 */
@Composable
fun ThemeManagerDialog(onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        ThemeManagerBody(onDismiss)
    }
}

@Composable
private fun ThemeManagerBody(onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val themes = ThemeManager.themes.collectAsState()
    val themesListed = ThemeManager.themesListed.collectAsState()
    val signedIn = PrefManager.jalmeTraSignedIn.value
    val expanded = remember { mutableStateListOf<String>() }
    val updating = remember { mutableStateListOf<String>() }
    val community = remember { CommunityState() }
    val store = remember { StoreState() }
    val dialogHasFocus = remember { mutableStateOf(true) }
    val tab = remember { mutableStateOf(ThemeTab.INSTALLED) }
    val busy = remember { mutableStateOf(false) }
    val scrollTo = remember { mutableStateOf<String?>(null) }
    val focusRow = remember { mutableStateOf<String?>(null) }
    val newThemeOpen = remember { mutableStateOf(false) }
    val renameTarget = remember { mutableStateOf<InstalledTheme?>(null) }
    val deleteTarget = remember { mutableStateOf<InstalledTheme?>(null) }
    val shareBlocked = remember { mutableStateOf(false) }
    val shareTarget = remember { mutableStateOf<InstalledTheme?>(null) }
    val afterSignIn = remember { mutableStateOf<(() -> Unit)?>(null) }
    val signInNeeded = remember { mutableStateOf(false) }
    val signInOpen = remember { mutableStateOf(false) }
    val colorTarget = remember { mutableStateOf<Pair<String, ThemeOption.Color>?>(null) }
    val pendingFont = remember { mutableStateOf<Pair<String, String>?>(null) }
    val pendingImage = remember { mutableStateOf<Pair<String, String>?>(null) }
    val reportTarget = remember { mutableStateOf<CommunityTheme?>(null) }
    val communityDeleteTarget = remember { mutableStateOf<CommunityTheme?>(null) }
    val sharePickerOpen = remember { mutableStateOf(false) }

    // A picked file is worked on while the buttons wait, and its outcome is shown as a snackbar.
    fun runPicked(block: suspend () -> String?) {
        scope.launch {
            busy.value = true
            val message = try { runBusy(block) } finally { busy.value = false }
            message?.let { snackbarHostState.showSnackbar(it) }
        }
    }
    val zipLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        SteamService.setImporting(false)
        if (uri != null) runPicked { importThemeZip(ctx, uri) }
    }
    val folderLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        SteamService.setImporting(false)
        if (uri != null) runPicked { importFolder(uri, ctx) }
    }
    val starterLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        SteamService.setImporting(false)
        if (uri != null) runPicked { exportStarterTheme(uri, ctx) }
    }
    val fontLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        SteamService.setImporting(false)
        val target = pendingFont.value
        pendingFont.value = null
        if (uri != null && target != null) scope.launch { applyFont(target, uri, snackbarHostState, ctx) }
    }
    val imageLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        SteamService.setImporting(false)
        val target = pendingImage.value
        pendingImage.value = null
        if (uri != null && target != null) scope.launch { applyImage(target, uri) }
    }

    // Opening the manager lists the installed themes and looks for their updates.
    LaunchedEffect(Unit) { runThemeUpdateCheck() }
    DisposableEffect(Unit) { ThemeManagerDisposeResult() }
    // The community and store tabs load their first page when they are first shown.
    LaunchedEffect(tab.value) {
        when (tab.value) {
            ThemeTab.COMMUNITY -> if (!community.loaded && !community.loading) loadCommunity(community, scope, ctx, reset = true)
            ThemeTab.STEAM_DECK -> if (!store.loaded && !store.loading) loadStore(store, scope, reset = true)
            else -> Unit
        }
    }

    val tabsContent = ThemeManagerDialogTabsContent(
        expanded, updating, scope, ctx, zipLauncher, folderLauncher, starterLauncher, signedIn, themes,
        fontLauncher, imageLauncher, community, store, dialogHasFocus, tab, themesListed, busy, scrollTo,
        focusRow, newThemeOpen, renameTarget, snackbarHostState, deleteTarget, shareBlocked, shareTarget,
        afterSignIn, signInNeeded, colorTarget, pendingFont, pendingImage, reportTarget,
        communityDeleteTarget, sharePickerOpen,
    )
    Scaffold(
        topBar = { ThemeManagerTopBarContent(onDismiss) },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding -> tabsContent(padding) }

    if (newThemeOpen.value) {
        ThemeNameDialog(
            title = stringResource(R.string.themes_new_title),
            initial = "",
            confirmLabel = stringResource(R.string.themes_create),
            onDismiss = { newThemeOpen.value = false },
            onConfirm = { name ->
                newThemeOpen.value = false
                scope.launch { createCustomTheme(name, expanded, tab, scrollTo, snackbarHostState, ctx) }
            },
        )
    }
    renameTarget.value?.let { target ->
        ThemeNameDialog(
            title = stringResource(R.string.themes_edit_title),
            initial = target.name,
            confirmLabel = stringResource(R.string.themes_rename_confirm),
            onDismiss = { renameTarget.value = null },
            onConfirm = { name ->
                renameTarget.value = null
                scope.launch { renameTheme(target, name) }
            },
        )
    }
    colorTarget.value?.let { (themeId, option) ->
        ThemeColorDialog(
            option = option,
            onDismiss = { colorTarget.value = null },
            onConfirm = { argb ->
                colorTarget.value = null
                scope.launch { setThemeColor(themeId, option, argb) }
            },
        )
    }
    deleteTarget.value?.let { target ->
        ThemeDialogContent(deleteTarget, target, themes, scope, expanded, focusRow)()
    }
    if (sharePickerOpen.value) {
        ShareThemePickerDialog(
            themes = themes.value,
            onDismiss = { sharePickerOpen.value = false },
            onPick = { theme ->
                sharePickerOpen.value = false
                startShare(shareBlocked, shareTarget, signedIn, afterSignIn, signInNeeded, theme)
            },
            onNewTheme = {
                sharePickerOpen.value = false
                newThemeOpen.value = true
            },
        )
    }
    shareTarget.value?.let { target ->
        if (shareBlocked.value) {
            ShareBlockedDialog(
                blocker = ThemeManager.shareBlocker(target.id) ?: ShareBlocker.EMPTY,
                onDismiss = {
                    shareBlocked.value = false
                    shareTarget.value = null
                },
            )
        } else {
            ShareThemeDialog(
                theme = target,
                onDismiss = { shareTarget.value = null },
                onShared = { shared ->
                    scope.launch { snackbarHostState.showSnackbar(ctx.getString(R.string.themes_shared, shared.name)) }
                },
            )
        }
    }
    reportTarget.value?.let { target ->
        ReportThemeDialog(
            theme = target,
            onDismiss = { reportTarget.value = null },
            onSent = {
                reportTarget.value = null
                scope.launch { snackbarHostState.showSnackbar(ctx.getString(R.string.themes_report_sent)) }
            },
        )
    }
    communityDeleteTarget.value?.let { target ->
        DeleteCommunityThemeDialog(
            theme = target,
            onDismiss = { communityDeleteTarget.value = null },
            onConfirm = {
                communityDeleteTarget.value = null
                removeFromCommunity(community, scope, snackbarHostState, ctx, target)
            },
        )
    }
    if (signInNeeded.value) {
        ThemeSignInNeededDialog(
            onDismiss = {
                signInNeeded.value = false
                afterSignIn.value = null
            },
            onSignIn = {
                signInNeeded.value = false
                signInOpen.value = true
            },
        )
    }
    AccountSignInDialog(
        visible = signInOpen.value,
        onDismiss = {
            signInOpen.value = false
            // The action that asked for the sign-in goes on once it went through.
            if (PrefManager.jalmeTraSignedIn.value) afterSignIn.value?.invoke()
            afterSignIn.value = null
        },
        onCancel = {
            signInOpen.value = false
            afterSignIn.value = null
        },
        message = { Text(stringResource(R.string.themes_community_sign_in_message)) },
        title = { Text(stringResource(R.string.themes_community_sign_in)) },
    )
}

/** Launches [block] in [scope]; a null block does nothing. */
internal fun runAction(scope: CoroutineScope, block: (suspend () -> Unit)?) {
    if (block != null) scope.launch { block() }
}

/** Launches [block] in this scope. */
@JvmName("launchAction")
internal fun CoroutineScope.runAction(block: suspend () -> Unit) = runAction(this, block)

/** The snackbar line for an import: the installed theme's or pack's name, or why it failed. */
internal fun installedText(context: Context, result: Result<Any>): String =
    result.fold(
        onSuccess = { installed ->
            val name = (installed as? InstalledTheme)?.name ?: (installed as? InstalledSoundPack)?.name
            context.getString(R.string.themes_installed_named, name.orEmpty())
        },
        onFailure = { failureText(context, it) },
    )

/** The message of a failed theme action: the failure's own text, else a generic line. */
internal fun failureText(context: Context, error: Throwable): String =
    error.message?.takeIf { it.isNotBlank() } ?: context.getString(R.string.themes_action_failed)

/** Runs [block] now when signed in; else parks it for after the sign-in and asks for one. */
internal fun requireSignIn(
    signedIn: Boolean,
    afterSignIn: MutableState<(() -> Unit)?>,
    signInNeeded: MutableState<Boolean>,
    block: () -> Unit,
) {
    if (signedIn) {
        block()
    } else {
        afterSignIn.value = block
        signInNeeded.value = true
    }
}

/**
 * Opens the share dialog for [theme] once signed in, or the dialog that tells why it can't be
 * shared yet.
 */
internal fun startShare(
    shareBlocked: MutableState<Boolean>,
    shareTarget: MutableState<InstalledTheme?>,
    signedIn: Boolean,
    afterSignIn: MutableState<(() -> Unit)?>,
    signInNeeded: MutableState<Boolean>,
    theme: InstalledTheme,
) = requireSignIn(signedIn, afterSignIn, signInNeeded) {
    shareBlocked.value = ThemeManager.shareBlocker(theme.id) != null
    shareTarget.value = theme
}

/** Updates an installed theme from where it came from, showing the spinner on its card meanwhile. */
internal fun updateTheme(
    updating: SnapshotStateList<String>,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    ctx: Context,
    id: String,
) {
    if (id in updating) return
    updating.add(id)
    scope.launch {
        val result = updateThemeResult(id)
        updating.remove(id)
        snackbarHostState.showSnackbar(
            result.fold({ ctx.getString(R.string.themes_updated, it.name) }, { failureText(ctx, it) }),
        )
    }
}

/** Loads the next community page, or the first one again with [reset]. */
internal fun loadCommunity(community: CommunityState, scope: CoroutineScope, ctx: Context, reset: Boolean) {
    community.job?.cancel()
    val page = if (reset) 1 else community.page + 1
    community.loading = true
    community.error = null
    community.job = scope.launch {
        loadCommunityPage(community, page).fold(
            onSuccess = { listed ->
                if (reset) community.items.clear()
                community.items.addAll(listed.themes.filter { theme -> community.items.none { it.id == theme.id } })
                community.page = page
                community.hasMore = listed.hasMore
                community.loaded = true
            },
            onFailure = { community.error = communityErrorText(ctx, it) },
        )
        community.loading = false
    }
}

/** Installs (or updates) a community theme, showing the outcome as a snackbar. */
internal fun installFromCommunity(
    community: CommunityState,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    ctx: Context,
    theme: CommunityTheme,
) {
    installTracked(community.installing, theme.id, scope, { installCommunityTheme(theme) }) { result ->
        snackbarHostState.showSnackbar(
            result.fold({ ctx.getString(R.string.themes_installed_named, theme.name) }, { communityErrorText(ctx, it) }),
        )
    }
}

/** Runs [install] for [id] once at a time, listing the id in [installing] meanwhile; [report] gets the outcome. */
internal fun <T> installTracked(
    installing: SnapshotStateList<String>,
    id: String,
    scope: CoroutineScope,
    install: suspend () -> Result<T>,
    report: suspend (Result<T>) -> Unit,
) {
    if (id in installing) return
    installing.add(id)
    scope.launch {
        val result = install()
        installing.remove(id)
        report(result)
    }
}

/** Deletes one of the user's own listings from the community and drops it from the list. */
internal fun removeFromCommunity(
    community: CommunityState,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    ctx: Context,
    theme: CommunityTheme,
) {
    community.deleting.add(theme.id)
    community.focusRow = theme.id
    scope.launch {
        val result = deleteFromCommunity(theme)
        community.deleting.remove(theme.id)
        result.fold(
            onSuccess = { community.items.removeAll { it.id == theme.id } },
            onFailure = { snackbarHostState.showSnackbar(communityErrorText(ctx, it)) },
        )
    }
}

/** The delete dialog's confirm button: deletes [target] and moves the focus to a neighbour's row. */
internal fun themeDeleteConfirm(
    target: InstalledTheme,
    themes: State<List<InstalledTheme>>,
    scope: CoroutineScope,
    expanded: SnapshotStateList<String>,
    deleteTarget: MutableState<InstalledTheme?>,
    focusRow: MutableState<String?>,
): @Composable () -> Unit = {
    RingTextButton(
        onClick = {
            deleteTarget.value = null
            expanded.remove(target.id)
            val list = themes.value
            val index = list.indexOfFirst { it.id == target.id }
            focusRow.value = (list.getOrNull(index + 1) ?: list.getOrNull(index - 1))?.id
            scope.launch { ThemeManager.delete(target.id) }
        },
        modifier = Modifier.focusOutline(CircleShape),
    ) {
        Text(stringResource(R.string.action_delete), color = MaterialTheme.colorScheme.error)
    }
}

/** The delete dialog's dismiss button: closes it and deletes nothing. */
internal fun themeDeleteDismiss(deleteTarget: MutableState<InstalledTheme?>): @Composable () -> Unit = {
    RingTextButton(onClick = { deleteTarget.value = null }, modifier = Modifier.focusOutline(CircleShape)) {
        Text(stringResource(android.R.string.cancel))
    }
}

internal val themeDeleteTitle: @Composable () -> Unit = { Text(stringResource(R.string.themes_delete_title)) }

internal fun themeDeleteText(target: InstalledTheme): @Composable () -> Unit = {
    Text(stringResource(R.string.themes_delete_message, target.name))
}

/** The colour picker for one colour option; [onConfirm] gets the picked ARGB. */
@Composable
private fun ThemeColorDialog(option: ThemeOption.Color, onDismiss: () -> Unit, onConfirm: (Int) -> Unit) {
    val hsv = remember(option) { FloatArray(3).also { AndroidColor.colorToHSV(option.argb, it) } }
    val hue = remember(option) { mutableFloatStateOf(hsv[0]) }
    val saturation = remember(option) { mutableFloatStateOf(hsv[1]) }
    val brightness = remember(option) { mutableFloatStateOf(hsv[2]) }
    val alpha = remember(option) { mutableFloatStateOf(AndroidColor.alpha(option.argb) / 255f) }
    val hex = remember(option) { mutableStateOf("") }
    LaunchedEffect(option) { refreshHex(alpha, hue, saturation, brightness, hex) }
    val argb = AndroidColor.HSVToColor(
        (alpha.floatValue * 255).roundToInt(),
        floatArrayOf(hue.floatValue, saturation.floatValue, brightness.floatValue),
    )
    PlainAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            RingTextButton(onClick = { onConfirm(argb) }, modifier = Modifier.focusOutline(CircleShape)) {
                Text(stringResource(R.string.themes_color_save))
            }
        },
        dismissButton = {
            RingTextButton(onClick = onDismiss, modifier = Modifier.focusOutline(CircleShape)) {
                Text(stringResource(android.R.string.cancel))
            }
        },
        title = { Text(option.label) },
        text = { ColorPickerDialogContent(argb, hue, saturation, brightness, alpha, hex) },
        containerColor = PluviaTheme.dialogContainerColor,
    )
}

/** One labelled slider of the colour picker. */
@Composable
internal fun ColorSliderRow(
    label: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    onChange: (Float) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(label, style = MaterialTheme.typography.bodySmall, modifier = Modifier.width(80.dp))
        ThemedSlider(value = value, onValueChange = onChange, modifier = Modifier.weight(1f), valueRange = range)
    }
}

/** Writes the colour of the four sliders into [hex] as #AARRGGBB. */
internal fun refreshHex(
    alpha: MutableFloatState,
    hue: MutableFloatState,
    saturation: MutableFloatState,
    brightness: MutableFloatState,
    hex: MutableState<String>,
) {
    val argb = AndroidColor.HSVToColor(
        (alpha.floatValue * 255).roundToInt(),
        floatArrayOf(hue.floatValue, saturation.floatValue, brightness.floatValue),
    )
    hex.value = "#%08X".format(Locale.ROOT, argb)
}

/** The ARGB of "#RRGGBB" or "#AARRGGBB" (the # optional); null for anything else. */
internal fun parseHex(text: String): Int? {
    val digits = text.trim().removePrefix("#")
    if (digits.length != 6 && digits.length != 8) return null
    if (digits.startsWith('+') || digits.startsWith('-')) return null
    val value = digits.toLongOrNull(16) ?: return null
    return if (digits.length == 6) (0xFF000000L or value).toInt() else value.toInt()
}
