/*
 * Captures fourteen values once, then passes them on each time it is called with a Composer and
 * change flags. The fields are read-only references, but map is mutable and shared with the
 * creator. The three callbacks run only when the callee decides to call them.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.runtime.Composer
import app.jalmetra.data.ModInstall
import app.jalmetra.mods.AutomaticPlacementResult
import app.jalmetra.mods.ModInstallPlan
import app.jalmetra.mods.ModReconfigurationDiff

/**
 * Holds the captured arguments of a composable lambda and forwards them, together with the
 * composer and change flags, to [placementSectionsContent21].
 */
internal class NexusModsPlacementSectionsLambda21(
  private val result: AutomaticPlacementResult?,
  private val plan: ModInstallPlan?,
  private val listA: List<ModInstall>,
  private val diff: ModReconfigurationDiff?,
  private val listB: List<String>,
  private val listC: List<String>,
  private val listD: List<String>,
  private val label: String?,
  private val map: MutableMap<String, Boolean>,
  private val onDismiss: () -> Unit,
  private val onSelect: (String) -> Unit,
  private val onConfirm: () -> Unit,
  private val index: Int,
  private val valueA: Int,
) : Function2<Composer?, Int?, Unit> {
  /**
   * composer and changed are forwarded as received and are not checked for null here.
   */
  override operator fun invoke(composer: Composer?, changed: Int?) {
    // The order must match the callee's parameters. listB, listC and listD are all List<String>,
    // onDismiss and onConfirm are both () -> Unit, and index and valueA are both Int. A swap among
    // any of these compiles but silently mixes up the values.
    placementSectionsContent21(result,
        plan,
        listA,
        diff,
        listB,
        listC,
        listD,
        label,
        map,
        onDismiss,
        onSelect,
        onConfirm,
        index,
        valueA,
        composer,
        changed)}
}
