/*
 * Packs a fixed set of values into an object that can be called with a Composer and change flags,
 * in the shape of a composable lambda. The fields never change after construction. The mutable map
 * is held by reference, so changes the callee makes to it are seen by whoever built this object.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.runtime.Composer
import app.jalmetra.data.ModInstall
import app.jalmetra.mods.ModInstallPlan

/**
 * Holds the captured arguments of a composable lambda and forwards them, together with the
 * composer and change flags, to [placementSectionsContent13].
 */
internal class NexusModsPlacementSectionsLambda13(
  private val index: Int,
  private val draft: RecipeDraft?,
  private val listA: List<ModInstall>,
  private val listB: List<String>,
  private val plan: ModInstallPlan?,
  private val listC: List<String>,
  private val label: String?,
  private val map: MutableMap<String, Boolean>,
  private val flagA: Boolean,
  private val flagB: Boolean,
  private val onChange: (Boolean) -> Unit,
  private val onDismiss: () -> Unit,
  private val valueA: Int,
  private val valueB: Int,
) : Function2<Composer?, Int?, Unit> {
  /**
   * composer and changed are passed on exactly as received; there is no null check here.
   */
  override operator fun invoke(composer: Composer?, changed: Int?) {
    // The argument order must match the callee's parameters. Several fields share a type
    // (flagA/flagB, index/valueA/valueB, listB/listC), so swapping two of them would still compile
    // but pass the wrong values.
    placementSectionsContent13(index,
        draft,
        listA,
        listB,
        plan,
        listC,
        label,
        map,
        flagA,
        flagB,
        onChange,
        onDismiss,
        valueA,
        valueB,
        composer,
        changed)}
}
