package app.jalmetra.db.dao

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

import app.jalmetra.data.ModPlacementRecipe

class ModPlacementRecipeInsertAdapter : EntityInsertAdapter<ModPlacementRecipe>() {
    /**
     * nullif(?, 0) sends a recipeId of 0 as NULL, so SQLite assigns the id if recipe_id is an
     * integer primary key. A nonzero id replaces the row that already has that id.
     */
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `mod_placement_recipe` (`recipe_id`,`install_id`,`source_subpath`,`target_root`,`target_relative_path`,`target_file_name`,`mode`,`strip_prefix_segments`,`include_source_directory`,`enabled`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: ModPlacementRecipe) {
        statement.bindLong(1, entity.recipeId)
        statement.bindText(2, entity.installId)
        statement.bindText(3, entity.sourceSubpath)
        statement.bindText(4, entity.targetRoot)
        statement.bindText(5, entity.targetRelativePath)
        statement.bindText(6, entity.targetFileName)
        statement.bindText(7, entity.mode)
        statement.bindLong(8, entity.stripPrefixSegments.toLong())
        // Booleans are stored as 1 or 0.
        val _tmp: Int = if (entity.includeSourceDirectory) 1 else 0
        statement.bindLong(9, _tmp.toLong())
        val _tmp_1: Int = if (entity.enabled) 1 else 0
        statement.bindLong(10, _tmp_1.toLong())
    }
}
