package app.jalmetra.html5.shim

import android.content.Context
import app.jalmetra.runtime.WebViewContainer
import app.jalmetra.service.SteamService
import `in`.dragonbra.javasteam.enums.EResult
import `in`.dragonbra.javasteam.steam.handlers.steamuserstats.AchievementBlocks
import `in`.dragonbra.javasteam.steam.handlers.steamuserstats.callback.UserStatsCallback
import `in`.dragonbra.javasteam.types.KeyValue
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

/**
 * Builds the on-disk state for an HTML5 launch: `<gseSaveDir>/achievements.json`,
 * `<gseSaveDir>/stats/<name>`, and the GSE config dir at
 * `findSteamSettingsDir(context, appId)`. The data comes from a single
 * user-stats fetch plus the achievement name → block/bit map from
 * [readNameToBlockBitMap].
 *
 * Returns a [SeedResult] the caller can use to populate its caches.
 *
 * Behavior matrix:
 *   - Fetch returns OK: decode blocks + stats, keep any on-disk unlock Steam
 *     doesn't contradict, write the merged achievements + every stat file.
 *   - Fetch returns null / non-OK: load whatever's on disk, flagged as offline.
 */
object Html5AchievementSeed {
    /**
     * Shared empty result for "no achievements file" and malformed JSON.
     */
    private val NO_UNLOCKS: Pair<Map<String, Boolean>, Map<String, Long>> =
        emptyMap<String, Boolean>() to emptyMap<String, Long>()

    data class SeedResult(
        /**
         * Every GSE save dir for the app: the first is the home (primary) dir,
         * the rest are legacy dirs.
         */
        val gseDirs: List<File>,
        val configDir: String?,
        val achievementsCache: Map<String, Boolean>,
        val earnedTimes: Map<String, Long>,
        val statsCache: Map<String, Number>,
        val statTypes: Map<String, String>,
        /**
         * True when the Steam fetch failed; the seed fell back to on-disk state.
         */
        val wasOffline: Boolean,
    )

    /**
     * Full online seed. Throws [IllegalArgumentException] when the app has no
     * GSE save dirs; falls back to on-disk state when the fetch fails.
     */
    suspend fun seed(
        context: Context,
        appId: Int,
        @Suppress("UNUSED_PARAMETER") container: WebViewContainer,
        fetcher: suspend (Int) -> UserStatsCallback? = SteamService::fetchUserStatsForApp,
    ): SeedResult {
        val gseDirs = SteamService.html5SaveDirs(context, appId)
        require(gseDirs.isNotEmpty()) { "no GSE save dirs for appId=$appId" }
        // Index 0 is the home dir that every write targets.
        val gseDir = gseDirs[0] // home (primary) dir
        // Ensure the primary dir exists before folding legacy dirs into it.
        gseDir.mkdirs()
        // Folding first means the merge and the disk loads see legacy unlocks in the home dir.
        foldLegacyIntoHome(gseDirs)

        var configDir = SteamService.findSteamSettingsDir(context, appId)
        if (configDir == null) {
            val fallback = fallbackConfigDir(gseDir)
            fallback.mkdirs()
            configDir = fallback.absolutePath
        }

        // Regenerate the achievement config when it was generated for another
        // app or the name → block map is missing.
        val needsGen = SteamService.cachedAchievementsAppId != appId ||
            !File(configDir, "achievement_name_to_block.json").exists()
        // Must run before the name → block map is read below, which depends on the file this
        // writes.
        if (needsGen) SteamService.generateAchievements(appId, configDir, listOf(gseDir))

        val userStats = fetcher(appId)
        // A null or non-OK result is treated as offline.
        val ok = userStats?.result == EResult.OK
        if (!ok) {
            Timber.tag("Html5AchievementSeed")
                .i("fetcher returned null/non-OK for appId=$appId; preserving on-disk state")
            // Pass the on-disk stat-type cache so float stats load as floats
            // rather than assuming every stat is an int.
            return loadFromDisk(gseDirs, configDir, wasOffline = true, statTypes = Html5StatTypeCache.read(context, appId))
        }

        // Online success path: Steam's unlocks plus any local unlock Steam
        // doesn't contradict.
        val nameToBlockBit = readNameToBlockBitMap(configDir)
        val (steamState, steamTimes) = decodeAchievementBlocks(userStats, nameToBlockBit)
        // Folding normally deletes the legacy files, so only those whose fold was skipped still
        // contribute here.
        val achFiles = gseDirs.map { File(it, "achievements.json") }
        // Per-achievement reset cutoff times.
        val resets = SteamService.achievementResetTimes(userStats, nameToBlockBit)
        val (finalState, finalTimes) = mergeLocalUnlocks(achFiles, nameToBlockBit, steamState, steamTimes, resets)

        // Stat decode + writeback. Stat types come from the app schema so ints
        // and floats round-trip.
        val (stats, statTypes) = decodeStats(userStats)
        Timber.tag("Html5AchievementSeed").i(
            "appId=%d steam earned=%s local only=%s steam stats=%s",
            appId,
            steamState.keys.sorted(),
            (finalState.keys - steamState.keys).sorted(),
            stats.toSortedMap(),
        )

        // Only the home dir is written; legacy dirs are left as the fold left them.
        val shouldWriteAch = shouldWriteAch(gseDir, finalState, nameToBlockBit)
        if (shouldWriteAch) GoldbergSaveFiles.writeAchievementsJsonAtomic(gseDir, finalState, finalTimes)
        // Stat files are always rewritten from Steam's values, unlike achievements.json.
        writeStatFiles(gseDir, stats, statTypes)

        // Persist decoded stat types; offline and disk-only loads read them back.
        Html5StatTypeCache.write(context, appId, statTypes)

        return SeedResult(gseDirs, configDir, finalState, finalTimes, stats, statTypes, wasOffline = false)
    }

    /**
     * Local-only load for the relaunch path. Reads `achievements.json` +
     * `stats/<name>` files under the home GSE save dir after folding legacy
     * dirs into it; never hits Steam.
     */
    fun fromDisk(context: Context, appId: Int): SeedResult {
        val gseDirs = SteamService.html5SaveDirs(context, appId)
        foldLegacyIntoHome(gseDirs)
        // If findSteamSettingsDir returns null, fall back via fallbackConfigDir.
        var configDir = SteamService.findSteamSettingsDir(context, appId)
        if (configDir == null) {
            // With no GSE dirs the config dir stays null. Unlike seed, this path doesn't reject an
            // empty dir list.
            configDir = gseDirs.firstOrNull()?.let { fallbackConfigDir(it)?.also { f -> f.mkdirs() }?.absolutePath }
        }
        // Use the on-disk stat-type cache so float stats load as floats.
        return loadFromDisk(gseDirs, configDir, wasOffline = false, statTypes = Html5StatTypeCache.read(context, appId))
    }

    /** Config dir derived from the GSE save dir when no settings dir is found. */
    private fun fallbackConfigDir(gseDir: File): File = SteamService.gseSteamSettingsDir(gseDir)

    private fun loadFromDisk(
        gseDirs: List<File>,
        configDir: String?,
        wasOffline: Boolean,
        statTypes: Map<String, String> = emptyMap(),
    ): SeedResult {
        // No dirs means nothing to read, so every cache comes back empty.
        if (gseDirs.isEmpty()) return SeedResult(emptyList(), configDir, emptyMap(), emptyMap(), emptyMap(), emptyMap(), wasOffline)
        val gseDir = gseDirs[0] // home

        val achFile = File(gseDir, "achievements.json")
        // A missing or malformed achievements.json yields no
        // unlocks.
        val (unlocks, earnedTimes) = if (achFile.exists()) runCatching { parseAchievementsJson(achFile) }.getOrDefault(NO_UNLOCKS) else NO_UNLOCKS

        val statsDir = File(gseDir, "stats")
        val (stats, statTypesOut) = if (statsDir.isDirectory) readStatFiles(statsDir, statTypes) else emptyMap<String, Number>() to emptyMap<String, String>()

        return SeedResult(gseDirs, configDir, unlocks, earnedTimes, stats, statTypesOut, wasOffline)
    }

    // -------------------------------------------------------------------
    //  Parse helpers
    // -------------------------------------------------------------------

    /**
     * Read `achievement_name_to_block.json` from [configDir] as
     * `name → (block, bit)`. Entries that aren't arrays of at least two ints
     * are skipped; a missing dir/file or unreadable JSON yields an empty map.
     */
    @JvmStatic
    internal fun readNameToBlockBitMap(configDir: String?): Map<String, Pair<Int, Int>> {
        if (configDir == null) return emptyMap()
        val file = File(configDir, "achievement_name_to_block.json")
        if (!file.exists()) return emptyMap()
        // A non-numeric block or bit makes getInt throw, and the whole read then yields an empty
        // map rather than skipping just that entry.
        return runCatching {
            val obj = JSONObject(file.readText(Charsets.UTF_8))
            val map = mutableMapOf<String, Pair<Int, Int>>()
            for (key in obj.keys()) {
                // Non-array values are skipped; extra elements beyond the second are ignored.
                val arr = obj.optJSONArray(key) ?: continue
                if (arr.length() < 2) continue
                map[key] = arr.getInt(0) to arr.getInt(1)
            }
            map
        }.getOrDefault(emptyMap())
    }

    /**
     * Parse the `achievements.json` GSE writes to disk:
     *
     *     { "ACH_NAME": { "earned": true, "earned_time": <epoch> }, ... }
     *
     * Every entry's `earned` flag is returned; only positive `earned_time`
     * values are kept in the times map.
     */
    @JvmStatic
    internal fun parseAchievementsJson(file: File): Pair<Map<String, Boolean>, Map<String, Long>> =
        parseAchievementsJson(file.readText(Charsets.UTF_8))

    /**
     * Parse achievements.json from an already-read JSON string. Behavior
     * identical to the File variant.
     */
    private fun parseAchievementsJson(text: String): Pair<Map<String, Boolean>, Map<String, Long>> {
        val obj = JSONObject(text)
        val unlocked = mutableMapOf<String, Boolean>()
        val times = mutableMapOf<String, Long>()
        for (key in obj.keys()) {
            // Non-object values are skipped, and a missing "earned" counts as false.
            val entry = obj.optJSONObject(key) ?: continue
            val earned = entry.optBoolean("earned", false)
            unlocked[key] = earned
            val earnedTime = entry.optLong("earned_time", 0L)
            if (earnedTime > 0L) times[key] = earnedTime
        }
        return unlocked to times
    }

    /**
     * Decode the binary per-stat files GSE writes:
     *
     *     stats/<name>
     *     byte 0..3: little-endian int32 (most stats)
     *     byte 0..3: little-endian float32 (float-kind stats — see [typeHints])
     *
     * @param typeHints stat name → kind (`"float"`/`"avgrate"`/`"int"`/…).
     *   Float-kind stats must be read as float32.
     *
     * Files shorter than 4 bytes are skipped silently.
     */
    @JvmStatic
    internal fun readStatFiles(statsDir: File, typeHints: Map<String, String>): Pair<Map<String, Number>, Map<String, String>> {
        val values = mutableMapOf<String, Number>()
        val types = mutableMapOf<String, String>()
        // Match by lowercased name; a missing kind reads as int32.
        val typeByName = typeHints.mapKeys { it.key.lowercase() }
        statsDir.listFiles()?.forEach { f ->
            if (!f.isFile) return@forEach
            val bytes = f.readBytes()
            if (bytes.size < 4) return@forEach
            val statType = typeByName[f.name.lowercase()] ?: "int"
            val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            // The same four bytes read differently by kind. Bytes 00 00 80 3F give 1.0f as float32
            // but 1065353216 as int32. Extra bytes past the first four are ignored.
            values[f.name] = if (statType == "float" || statType == "avgrate") buf.float else buf.int
            types[f.name] = statType
        }
        return values to types
    }

    /** Write every stat file, with `int` as the type when none is known. */
    private fun writeStatFiles(gseDir: File, stats: Map<String, Number>, statTypes: Map<String, String>) {
        for ((name, n) in stats) {
            // A stat with no known kind is written as int32.
            GoldbergSaveFiles.writeStatFileAtomic(gseDir, name, n, statTypes[name] ?: "int")
        }
    }

    /**
     * Decode the Steam-fetched [UserStatsCallback] to a `{ statName → value }`
     * map plus a parallel `{ statName → kind }` map.
     *
     * Names and kinds come from the `schemaKeyValues["stats"]` children:
     * entries without a `"type"` or with type `"1"`/`"4"` are skipped. The kind
     * is `"type_kind"` when present, else `"float"` for type `"3"` and `"int"`
     * otherwise. Float/avgrate kinds decode the raw stat bits as float32.
     */
    @JvmStatic
    internal fun decodeStats(userStats: UserStatsCallback): Pair<Map<String, Number>, Map<String, String>> {
        val statFileNumber = mutableMapOf<Int, Pair<String, String>>()
        try {
            val schemaKv = userStats.schemaKeyValues["stats"]
            if (schemaKv != KeyValue.INVALID) {
                for (child in schemaKv.children) {
                    val statTypeRaw = child["type"].value
                    // A stat with no type is skipped, as are types 1 and 4.
                    if (statTypeRaw == null || statTypeRaw == "1" || statTypeRaw == "4") continue
                    val statNumber = child.name?.toIntOrNull() ?: continue
                    val statName = child["name"].value?.lowercase() ?: continue
                    val kind = child["type_kind"].value
                        ?: when (statTypeRaw) {
                            "3" -> "float"
                            "2" -> "int"
                            else -> "int"
                        }
                    // Lowercased so the "float"/"avgrate" comparisons match regardless of schema
                    // casing.
                    statFileNumber[statNumber] = statName to kind.lowercase()
                }
            }
        } catch (t: Throwable) {
            Timber.tag("Html5AchievementSeed").w(t, "schemaKeyValues parse failed; stats will be empty")
        }
        val out = mutableMapOf<String, Number>()
        val kinds = mutableMapOf<String, String>()
        for (stat in userStats.stats) {
            // Values whose id has no schema entry are dropped.
            val (name, kind) = statFileNumber[stat.statId] ?: continue
            val value: Number = if (kind == "float" || kind == "avgrate") {
                // Steam hands back the raw 32 bits as an Int. For example, 0x3F800000
                // reinterpreted as float is 1.0f, not 1065353216.
                java.lang.Float.intBitsToFloat(stat.statValue)
            } else {
                stat.statValue
            }
            out[name] = value
            kinds[name] = kind
        }
        return out to kinds
    }

    /**
     * Pure decoder: walk Steam's `stats` values and `achievementBlocks` through
     * the `nameToBlockBit` map, and return `Pair<unlocked, earnedTime>`.
     * An unlock without a known unlock time gets the current time in seconds.
     */
    @JvmStatic
    internal fun decodeAchievementBlocks(
        userStats: UserStatsCallback,
        nameToBlockBit: Map<String, Pair<Int, Int>>,
    ): Pair<Map<String, Boolean>, Map<String, Long>> {
        // On duplicate ids, the last entry wins; the same holds for blocks below.
        val statsMap: Map<Int, Int> = userStats.stats.associate { it.statId to it.statValue }
        val blockById: Map<Int, AchievementBlocks> = userStats.achievementBlocks.associateBy { it.achievementId }

        val unlocked = mutableMapOf<String, Boolean>()
        val times = mutableMapOf<String, Long>()
        for ((api, bb) in nameToBlockBit) {
            // The block id doubles as the stat id here. A block with no stat value in the response
            // leaves every achievement in it locked.
            val value = statsMap[bb.first] ?: continue
            // Bit test of the achievement's block value. For example, bit 3 gives mask 8; a block
            // value of 10 (0b1010) ANDed with 8 is 8, so the achievement counts as unlocked. A
            // value of 4 (0b0100) gives 0 and is skipped.
            if ((value and (1 shl bb.second)) == 0) continue
            unlocked[api] = true
            // Unlock times are indexed by the same bit as the flag. A missing block, a short array
            // or a zero time all fall through to the current time below.
            val tt = blockById[bb.first]?.unlockTime?.getOrNull(bb.second) ?: 0
            // Milliseconds to seconds, so 1_700_000_000_123 ms is stored as 1_700_000_000.
            times[api] = if (tt > 0) tt.toLong() else System.currentTimeMillis() / 1000
        }
        return unlocked to times
    }

    /**
     * Pure merge: Steam's unlocks plus any local unlock Steam doesn't list,
     * unless that local unlock predates the achievement's reset cutoff.
     * Returns the final on-disk projection.
     *
     * Keys come from `nameToBlockBit` when it's non-empty, otherwise from the
     * local unlocks.
     */
    @JvmStatic
    internal fun mergeLocalUnlocks(
        achFiles: List<File>,
        nameToBlockBit: Map<String, Pair<Int, Int>>,
        steamState: Map<String, Boolean>,
        steamTimes: Map<String, Long>,
        resets: Map<String, Long>,
    ): Pair<Map<String, Boolean>, Map<String, Long>> {
        // Local view: union of every readable file, at each key's max `earned_time`.
        val local = mutableMapOf<String, Boolean>()
        val localTimes = mutableMapOf<String, Long>()
        for (f in achFiles) {
            if (!f.exists()) continue
            val parsed = runCatching { parseAchievementsJson(f) }.getOrNull() ?: continue
            val (u, t) = parsed
            // Only true entries count, so a false in one file never erases a true from another.
            for ((k, v) in u) if (v) local[k] = true
            // Times are collected whether or not the entry is earned, and feed the reset-cutoff
            // check.
            for ((k, v) in t) localTimes[k] = maxOf(localTimes[k] ?: 0L, v)
        }

        // Keep every Steam unlock and every local unlock Steam doesn't
        // contradict. Earned time is the per-key max of local and Steam.
        val unlocked = mutableMapOf<String, Boolean>()
        val times = mutableMapOf<String, Long>()
        // When the map is non-empty, local unlocks whose names it lacks are dropped from the
        // result.
        val keys = if (nameToBlockBit.isNotEmpty()) nameToBlockBit.keys else local.keys
        for (api in keys) {
            // A local unlock Steam doesn't list that predates the reset cutoff
            // was cleared on Steam; drop it.
            val localT = localTimes[api] ?: 0L
            // The reset check applies only when Steam doesn't report the unlock; a Steam unlock is
            // never dropped here.
            val steamCleared = steamState[api] != true &&
                SteamService.isPreResetUnlock(localT, resets[api])
            if (steamCleared) continue
            // Reached when neither side reports the key as unlocked.
            if (steamState[api] != true && local[api] != true) continue
            unlocked[api] = true
            val earned = maxOf(localT, steamTimes[api] ?: 0L)
            // A time of 0 means unknown, so no earned_time is stored for that key.
            if (earned > 0L) times[api] = earned
        }
        return unlocked to times
    }

    /**
     * Decide whether the seed should write `achievements.json`.
     *
     *  * `nameToBlockBit` non-empty, or no file on disk yet: always write.
     *  * `nameToBlockBit` empty: write only when some unlocked key in
     *    [finalState] is missing from the unlocked keys on disk.
     */
    private fun shouldWriteAch(
        gseDir: File,
        finalState: Map<String, Boolean>,
        nameToBlockBit: Map<String, Pair<Int, Int>>,
    ): Boolean {
        val achFile = File(gseDir, "achievements.json")
        // A malformed file reads as no unlocks, so any unlock in finalState triggers a write. An
        // empty finalState never does, since containsAll of an empty set is true.
        if (nameToBlockBit.isEmpty() && achFile.exists()) {
            val onDisk = runCatching { parseAchievementsJson(achFile).first }
                .getOrDefault(emptyMap())
                .filterValues { it }.keys
            val newLocals = finalState.filterValues { it }.keys
            return !onDisk.containsAll(newLocals)
        }
        return true
    }

    /** Fold every non-primary (legacy) GSE dir into the home dir, the first of
     *  [gseDirs]. Failures are logged per legacy dir. */
    @JvmStatic
    internal fun foldLegacyIntoHome(gseDirs: List<File>) {
        val gseDir = gseDirs.firstOrNull() ?: return
        for (legacy in gseDirs.drop(1)) {
            // Separate catches, so a failed achievement fold still lets the stat fold run.
            runCatching { foldAchievements(gseDir, legacy) }
                .onFailure { Timber.tag("Html5AchievementSeed").w(it, "achievement fold failed from %s", legacy) }
            runCatching { foldStats(gseDir, legacy) }
                .onFailure { Timber.tag("Html5AchievementSeed").w(it, "stat fold failed from %s", legacy) }
        }
    }

    /** Union [legacyDir]'s `achievements.json` into home ([gseDir]): a key earned
     *  in legacy but not earned in home gets added. Home is only rewritten when
     *  the union differs; the legacy file is deleted afterwards. */
    private fun foldAchievements(gseDir: File, legacyDir: File) {
        val legacyFile = File(legacyDir, "achievements.json")
        if (!legacyFile.exists()) return
        val (legacyEarned, legacyTimes) = readForFold(legacyFile) ?: return
        val homeFile = File(gseDir, "achievements.json")
        val (homeEarned, homeTimes) =
            if (homeFile.exists()) (readForFold(homeFile) ?: return) else NO_UNLOCKS
        val (nextUnlocked, nextTimes) =
            unionUnlocks(listOf(homeEarned to homeTimes, legacyEarned to legacyTimes))
        val currentUnlocked = homeEarned.filterValues { it }
        val currentTimes = homeTimes.filterKeys { it in currentUnlocked }
        // The union never carries times for locked keys, so home times are trimmed to unlocked
        // keys before comparing. Without that, a stray time on a locked key would force a rewrite
        // on every launch.
        if (nextUnlocked != currentUnlocked || nextTimes != currentTimes) {
            GoldbergSaveFiles.writeAchievementsJsonAtomic(gseDir, nextUnlocked, nextTimes)
            Timber.tag("Html5AchievementSeed")
                .i("folded legacy unlocks into home: %s", (nextUnlocked.keys - currentUnlocked.keys).sorted())
        }
        // Deleted whether or not home was rewritten; in either case home now holds every legacy
        // unlock.
        legacyFile.delete()
    }

    /** Read + parse an achievements.json for the fold. `null` on an [IOException]
     *  (caller skips the fold without deleting legacy); malformed JSON yields no
     *  unlocks, so legacy is still deleted. */
    private fun readForFold(file: File): Pair<Map<String, Boolean>, Map<String, Long>>? = try {
        parseAchievementsJson(file.readText(Charsets.UTF_8))
    } catch (e: IOException) {
        Timber.tag("Html5AchievementSeed").w(e, "can't read %s; fold skipped", file)
        null
    } catch (e: JSONException) {
        NO_UNLOCKS
    }

    /** Pure union: a key is unlocked if marked `true` in ANY input. Its time is
     *  the max time among the inputs where it is unlocked; a locked key never
     *  contributes a time. */
    @JvmStatic
    internal fun unionUnlocks(
        files: List<Pair<Map<String, Boolean>, Map<String, Long>>>,
    ): Pair<Map<String, Boolean>, Map<String, Long>> {
        val unlocked = mutableMapOf<String, Boolean>()
        val times = mutableMapOf<String, Long>()
        for ((u, t) in files) {
            for ((k, v) in u) {
                if (!v) continue
                unlocked[k] = true
                // Only inputs where the key is unlocked contribute a time.
                t[k]?.let { times[k] = maxOf(times[k] ?: 0L, it) }
            }
        }
        return unlocked to times
    }

    /** Move each newer legacy `stats/<name>` file into home, then delete it.
     *  An equal or newer home stat wins and the legacy file is just deleted. */
    private fun foldStats(gseDir: File, legacyDir: File) {
        // Returns when legacy has no stats dir.
        val legacyStats = File(legacyDir, "stats").listFiles()
            ?.filter { it.isFile } ?: return
        val homeStats = File(gseDir, "stats")
        for (legacy in legacyStats) {
            val home = File(homeStats, legacy.name)
            // Copy to a temp file and rename it into place; the legacy file is
            // kept unless the move succeeds.
            if (isNewerStat(legacy, home)) {
                homeStats.mkdirs()
                // The temp file sits in the home stats dir so the rename stays within one
                // directory.
                val tmp = File(homeStats, legacy.name + ".fold")
                legacy.copyTo(tmp, overwrite = true)
                // Without this the copy would carry the current time and win every later
                // newer-stat compare.
                tmp.setLastModified(legacy.lastModified()) // keep legacy's mtime for the newer-wins compare
                if (!tmp.renameTo(home)) {
                    tmp.delete() // rename failed — keep legacy, re-fold next launch
                    continue
                }
                Timber.tag("Html5AchievementSeed")
                    .i("folded newer legacy stat %s into home", legacy.name)
            }
            // Reached both after a successful move and when home's copy is equal or newer.
            legacy.delete()
        }
    }

    /** True iff [home] is absent or strictly older than [legacy]. */
    @JvmStatic
    internal fun isNewerStat(legacy: File, home: File): Boolean =
        !home.isFile || legacy.lastModified() > home.lastModified()
}
