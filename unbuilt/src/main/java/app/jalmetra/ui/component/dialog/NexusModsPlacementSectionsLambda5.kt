/*
 * Bundles forty-three captured values so a single object can be called with a Composer and change
 * flags in the shape of a composable lambda. It holds no state of its own. The four mutable maps
 * are shared by reference with the creator and the callee, so any edits the callee makes are
 * visible outside. The callbacks are stored unchanged and run only when the callee calls them.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.runtime.Composer
import app.jalmetra.data.ModInstall
import app.jalmetra.mods.AutomaticPlacementResult
import app.jalmetra.mods.FomodEnvironmentSnapshot
import app.jalmetra.mods.FomodInstaller
import app.jalmetra.mods.ModInstallPlan
import app.jalmetra.mods.ModOwnershipManifest

/**
 * Holds the captured arguments of a composable lambda and forwards them, together with the
 * composer and change flags, to [placementSectionsContent5].
 */
internal class NexusModsPlacementSectionsLambda5(
  private val install: ModInstall?,
  private val listA: List<ModInstall>,
  private val installer: FomodInstaller?,
  private val snapshot: FomodEnvironmentSnapshot?,
  private val draft: RecipeDraft?,
  private val listB: List<String>,
  private val listC: List<String>,
  private val listD: List<String>,
  private val result: AutomaticPlacementResult?,
  private val flagA: Boolean,
  private val mapA: MutableMap<String, RecipeSelection?>,
  private val onPick: (String, Int) -> Unit,
  private val flagB: Boolean,
  private val onSelectA: (RecipeSelection) -> Unit,
  private val plan: ModInstallPlan?,
  private val mapB: MutableMap<String, Boolean>,
  private val onSelectB: (String) -> Unit,
  private val manifest: ModOwnershipManifest?,
  private val listE: List<ModInstall>,
  private val mapC: MutableMap<String, String>,
  private val flagC: Boolean,
  private val onDismissA: () -> Unit,
  private val choice: PlacementChoice?,
  private val flagD: Boolean,
  private val onSelectC: (TargetRole) -> Unit,
  private val onSelectD: (AmbiguousInstallStrategy) -> Unit,
  private val onSelectE: (OverwriteStrategy) -> Unit,
  private val onDismissB: () -> Unit,
  private val onSelectF: (PlacementChoice) -> Unit,
  private val onConfirm: (ModInstall, PlacementChoice) -> Unit,
  private val onDismissC: () -> Unit,
  private val onSelectG: (String) -> Unit,
  private val onRender: (String, Float, String?) -> Unit,
  private val label: String?,
  private val mapD: MutableMap<String, String>,
  private val onSelectH: (String) -> Unit,
  private val onDismissD: () -> Unit,
  private val index: Int,
  private val valueA: Int,
  private val valueB: Int,
  private val valueC: Int,
  private val valueD: Int,
  private val valueE: Int,
) : Function2<Composer?, Int?, Unit> {
  // Every captured field is passed on every call, followed by composer and changed. Neither of
  // these is checked for null here.
  override operator fun invoke(composer: Composer?, changed: Int?) {
    // The order must match the callee's parameter list. Many fields share a type: four Booleans,
    // mapC and mapD, onSelectB, onSelectG and onSelectH, onDismissA through onDismissD, and index
    // plus valueA through valueE. A reordering among any of these still compiles, so a mistake
    // shows up only as wrong behaviour.
    placementSectionsContent5(install,
        listA,
        installer,
        snapshot,
        draft,
        listB,
        listC,
        listD,
        result,
        flagA,
        mapA,
        onPick,
        flagB,
        onSelectA,
        plan,
        mapB,
        onSelectB,
        manifest,
        listE,
        mapC,
        flagC,
        onDismissA,
        choice,
        flagD,
        onSelectC,
        onSelectD,
        onSelectE,
        onDismissB,
        onSelectF,
        onConfirm,
        onDismissC,
        onSelectG,
        onRender,
        label,
        mapD,
        onSelectH,
        onDismissD,
        index,
        valueA,
        valueB,
        valueC,
        valueD,
        valueE,
        composer,
        changed)}
}
