/*
 * Chooses the confirm-button label for a generated result: review-placement while any files are
 * unresolved, apply-choices when unresolvedCount is zero or below.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import app.jalmetra.R

@Composable
internal fun fomodReviewButtonContent(result: PendingFomodResult): @Composable RowScope.() -> Unit = {
    Text(
        stringResource(
            if (result.unresolvedCount > 0) R.string.nexus_review_placement
            else R.string.nexus_fomod_apply_choices
        )
    )
}
