/*
 * Holds recipes, privately held selected options and reason strings from automatic FOMOD
 * selection.
 */
package app.jalmetra.mods

data class FomodAutoSelectionResult(
    val recipes: List<FomodFileRecipe>,
    private val selectedOptions: List<FomodSelectedOption>,
    val reasons: List<String>,
)
