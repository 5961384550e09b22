package app.jalmetra.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import androidx.room.Upsert

import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModOverwriteManifest
import app.jalmetra.data.ModPlacementRecipe
import app.jalmetra.data.ModProfile
import app.jalmetra.data.ModProfileInstallState

/**
 * Mods of every game: the installs, the profiles with each install's state in them, the placement
 * recipes of an install and the manifests of game files an install overwrote. Deleting an install
 * takes its states, recipes and manifests with it (foreign keys cascade).
 */
@Dao
interface ModDao {
    /** Inserts the install, or rewrites the row that has its install id. */
    @Upsert
    suspend fun upsertInstall(install: ModInstall)

    @Update
    suspend fun updateInstall(install: ModInstall)

    @Query("SELECT * FROM mod_install WHERE install_id = :installId")
    suspend fun getInstall(installId: String): ModInstall?

    /** Oldest import first. */
    @Query("SELECT * FROM mod_install WHERE app_id = :appId ORDER BY created_at ASC")
    suspend fun getInstallsForApp(appId: String): List<ModInstall>

    @Query("UPDATE mod_install SET status = :status WHERE install_id = :installId")
    suspend fun updateInstallStatus(installId: String, status: String)

    @Query("UPDATE mod_install SET enabled = :enabled, status = :status WHERE install_id = :installId")
    suspend fun updateInstallEnabled(installId: String, enabled: Boolean, status: String)

    @Query("DELETE FROM mod_install WHERE install_id = :installId")
    suspend fun deleteInstall(installId: String)

    /** Inserts the profile, or rewrites the row that has its profile id. */
    @Upsert
    suspend fun upsertProfile(profile: ModProfile)

    @Query("SELECT * FROM mod_profile WHERE app_id = :appId ORDER BY created_at ASC")
    suspend fun getProfilesForApp(appId: String): List<ModProfile>

    /** Each state replaces the one stored for the same profile and install. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertProfileInstallStates(states: List<ModProfileInstallState>)

    /** Lowest priority first, the order in which installs are deployed. */
    @Query("SELECT * FROM mod_profile_install_state WHERE app_id = :appId AND profile_id = :profileId ORDER BY priority ASC")
    suspend fun getProfileInstallStates(appId: String, profileId: String): List<ModProfileInstallState>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertRecipes(recipes: List<ModPlacementRecipe>)

    @Query("SELECT * FROM mod_placement_recipe WHERE install_id = :installId ORDER BY recipe_id ASC")
    suspend fun getRecipesForInstall(installId: String): List<ModPlacementRecipe>

    @Query("DELETE FROM mod_placement_recipe WHERE install_id = :installId")
    suspend fun deleteRecipesForInstall(installId: String)

    /** Makes [recipes] the install's only recipes; they are stored under [installId]. */
    @Transaction
    suspend fun replaceRecipes(installId: String, recipes: List<ModPlacementRecipe>) {
        deleteRecipesForInstall(installId)
        insertRecipes(recipes.map { it.copy(installId = installId) })
    }

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOverwriteManifests(manifests: List<ModOverwriteManifest>)

    /** In the order they were written. */
    @Query("SELECT * FROM mod_overwrite_manifest WHERE install_id = :installId ORDER BY manifest_id ASC")
    suspend fun getOverwriteManifests(installId: String): List<ModOverwriteManifest>

    /**
     * Manifests with a backup file whose install is turned off and no longer deployed: disabling
     * an install restores its backups, so these copies are no longer needed.
     */
    @Query(
        "SELECT m.* FROM mod_overwrite_manifest AS m INNER JOIN mod_install AS i ON i.install_id = m.install_id " +
            "WHERE i.app_id = :appId AND i.enabled = 0 AND i.status != 'APPLIED' AND m.backup_path != '' " +
            "ORDER BY m.manifest_id ASC",
    )
    suspend fun getRedundantOverwriteManifestsForApp(appId: String): List<ModOverwriteManifest>

    @Query("DELETE FROM mod_overwrite_manifest WHERE install_id = :installId")
    suspend fun deleteOverwriteManifests(installId: String)

    @Query("DELETE FROM mod_overwrite_manifest WHERE manifest_id IN (:ids)")
    suspend fun deleteOverwriteManifestsByIds(ids: List<Long>)

    @Query("DELETE FROM mod_overwrite_manifest WHERE install_id = :installId AND target_path IN (:targetPaths)")
    suspend fun deleteOverwriteManifestsForTargets(installId: String, targetPaths: List<String>)

    /** Replaces the install's manifests for the targets that [manifests] name, keeping the rest. */
    @Transaction
    suspend fun replaceOverwriteManifestsForTargets(installId: String, manifests: List<ModOverwriteManifest>) {
        deleteOverwriteManifestsForTargets(installId, manifests.map { it.targetPath })
        insertOverwriteManifests(manifests)
    }
}
