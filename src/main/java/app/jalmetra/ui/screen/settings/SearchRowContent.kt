/*
 * Renders the sound store search row as a query field next to a Search button, both bound to one
 * SoundStoreState. Typing writes straight into store.query, so the field always shows the store's
 * value. The keyboard Search action and the button both call loadStore with refresh = true on the
 * supplied coroutine scope. Only the button is disabled while the store is loading.
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import app.jalmetra.ui.component.NoExtractOutlinedTextField

import kotlinx.coroutines.CoroutineScope
import app.jalmetra.ui.component.focusOutline

internal class SearchRowContent(
    private val store: SoundStoreState,
    private val scope: CoroutineScope,
) {

    @Composable
    operator fun invoke(item: LazyItemScope) {
        val store1 = store
        val scope1 = scope
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            NoExtractOutlinedTextField(
                value = store1.query,
                onValueChange = remember { { query: String -> store1.query = query } },
                modifier = Modifier.weight(1f),
                placeholder = { Text("Search sounds") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions =
                    KeyboardActions(
                        onSearch =
                            remember(scope1) {
                                { _: KeyboardActionScope -> loadStore(store1, scope1, refresh = true) }
                            },
                    ),
                singleLine = true,
            )
            // Both paths load with refresh = true. The enabled flag below blocks button clicks
            // during a load, but the keyboard action above has no such check.
            Button(
                onClick = remember(scope1) { { loadStore(store1, scope1, refresh = true) } },
                enabled = !store1.loading,
                modifier = Modifier.focusOutline(shape = CircleShape),
                content = { Text("Search") },
            )
        }
    }
}
