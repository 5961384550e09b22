package app.jalmetra.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Where one part of a mod goes: the [sourceSubpath] inside the extracted mod, the target root and
 * path under it, and how it is placed ([mode], a placement mode name). A [recipeId] of 0 takes the
 * next free id on insert.
 */
@Entity(
    tableName = "mod_placement_recipe",
    foreignKeys = [
        ForeignKey(
            entity = ModInstall::class,
            parentColumns = ["install_id"],
            childColumns = ["install_id"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index(value = ["install_id"])],
)
data class ModPlacementRecipe(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "recipe_id")
    val recipeId: Long = 0,
    @ColumnInfo(name = "install_id")
    val installId: String,
    @ColumnInfo(name = "source_subpath")
    val sourceSubpath: String = "",
    @ColumnInfo(name = "target_root")
    val targetRoot: String = "",
    @ColumnInfo(name = "target_relative_path")
    val targetRelativePath: String = "",
    @ColumnInfo(name = "target_file_name")
    val targetFileName: String = "",
    @ColumnInfo(name = "mode")
    val mode: String = "",
    @ColumnInfo(name = "strip_prefix_segments")
    val stripPrefixSegments: Int = 0,
    @ColumnInfo(name = "include_source_directory")
    val includeSourceDirectory: Boolean = false,
    @ColumnInfo(name = "enabled")
    val enabled: Boolean = true,
)
