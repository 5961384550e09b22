package app.jalmetra.ui.screen.library.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.res.stringResource

import app.jalmetra.R
import app.jalmetra.ui.component.RingTextButton

/**
 * Says where a recommended game comes from (the GOG store, picked from the games the user owns)
 * before its store page opens: [onOpenStore] opens it, [onDismiss] goes back to the library.
 */
@Suppress("UNCHECKED_CAST")
@Composable
fun RecommendationDisclosure(onOpenStore: () -> Unit, onDismiss: () -> Unit) {
    val singletons = `ComposableSingletons$RecommendationDisclosureKt`
    AlertDialog(
        onDismissRequest = onDismiss,
        // The labels are plain composables: Kotlin counts a singleton as a two-argument lambda, not a RowScope content.
        confirmButton = { RingTextButton(onClick = onOpenStore) { Text(stringResource(R.string.rec_disclosure_open_store)) } },
        dismissButton = { RingTextButton(onClick = onDismiss) { Text(stringResource(R.string.rec_disclosure_not_now)) } },
        title = singletons.`lambda$_1203837017` as @Composable () -> Unit,
        text = singletons.`lambda$_1888067322` as @Composable () -> Unit,
    )
}

// The bodies of the dialog's fixed slots, which the singletons above hold once for the process.

/** The confirm button's label. */
internal class `ComposableSingletons$RecommendationDisclosureKt$lambda$1619055246$1` private constructor() : Function3<Any?, Composer, Int, Unit> {
    companion object {
        @JvmField val INSTANCE = `ComposableSingletons$RecommendationDisclosureKt$lambda$1619055246$1`()
    }

    private val body: @Composable () -> Unit = { Text(stringResource(R.string.rec_disclosure_open_store)) }
    override fun invoke(scope: Any?, composer: Composer, changed: Int) = (body as Function2<Composer, Int, Unit>)(composer, changed)
}

/** The dismiss button's label. */
internal class `ComposableSingletons$RecommendationDisclosureKt$lambda$250594636$1` private constructor() : Function3<Any?, Composer, Int, Unit> {
    companion object {
        @JvmField val INSTANCE = `ComposableSingletons$RecommendationDisclosureKt$lambda$250594636$1`()
    }

    private val body: @Composable () -> Unit = { Text(stringResource(R.string.rec_disclosure_not_now)) }
    override fun invoke(scope: Any?, composer: Composer, changed: Int) = (body as Function2<Composer, Int, Unit>)(composer, changed)
}

/** The title. */
internal class `ComposableSingletons$RecommendationDisclosureKt$1` private constructor() : Function2<Composer, Int, Unit> {
    companion object {
        @JvmField val INSTANCE = `ComposableSingletons$RecommendationDisclosureKt$1`()
    }

    private val body: @Composable () -> Unit = { Text(stringResource(R.string.rec_disclosure_title)) }
    override fun invoke(composer: Composer, changed: Int) = (body as Function2<Composer, Int, Unit>)(composer, changed)
}

/** The explanation. */
internal class `ComposableSingletons$RecommendationDisclosureKt$2` private constructor() : Function2<Composer, Int, Unit> {
    companion object {
        @JvmField val INSTANCE = `ComposableSingletons$RecommendationDisclosureKt$2`()
    }

    private val body: @Composable () -> Unit = { Text(stringResource(R.string.rec_disclosure_text)) }
    override fun invoke(composer: Composer, changed: Int) = (body as Function2<Composer, Int, Unit>)(composer, changed)
}
