/*
 * Applies a rung's levers to a container: engine config files, container settings, Wine user
 * registry values, a power-cap extra and a drirc file. Each lever is written, read back and
 * checked. `apply` runs the levers in order on the IO dispatcher, keeps a JSON record for each
 * lever that changed something, and tallies applied, skipped and missing ops in one shared
 * OpCount. If a lever throws anything other than cancellation, the records gathered so far go to
 * OptimizeReverter and the outcome is Failed. The records keep prior values, backups and hashes,
 * which the reverify functions read later to rewrite keys that drifted.
 */
package app.jalmetra.optimize

import android.content.Context

import app.jalmetra.api.SuggestionConfigKeys
import app.jalmetra.api.SupportSuggestion
import app.jalmetra.display.GamescopeScalingFilter
import app.jalmetra.powercontrol.PowerCap
import app.jalmetra.powercontrol.PowerManager
import app.jalmetra.ui.component.parsePositiveFpsLimit
import app.jalmetra.ui.screen.support.SupportSuggestionApplier
import app.jalmetra.ui.screen.support.WineRegistryText
import app.jalmetra.utils.ContainerUtils

import com.caltania.container.Container
import com.caltania.container.ContainerData
import com.caltania.core.KeyValueSet
import com.caltania.core.envvars.EnvVars

import java.io.File
import java.util.Locale

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

import timber.log.Timber

object OptimizeApplier {

  /**
   * Accepts WIDTHxHEIGHT with 2 to 5 digits on each side, e.g. "1280x720" but not "1x720". Used
   * for screenSize and for the gamescopeOutputResolution extra.
   */
  private val SCREEN_SIZE = Regex("^[0-9]{2,5}x[0-9]{2,5}$")
  /**
   * A DXVK option value has 1 to 128 characters and no semicolon, double quote, opening bracket or
   * control character. Such a value cannot split DXVK_CONFIG into more entries or open a section.
   */
  private val DXVK_VALUE = Regex("^[^;\"\\[\\x00-\\x1f\\x7f]{1,128}$")
  /**
   * These keys live as container extras rather than config fields. Their values are normalised by
   * extraValue and stored with putExtra after the other edits.
   */
  val EXTRA_KEYS = setOf("gamescopeScalingFilter", "gamescopeOutputResolution")
  private val PRESENT_MODES = setOf("fifo", "mailbox", "immediate")

  /**
   * Raised when a lever cannot be applied or its write does not read back; apply catches it like
   * any other Exception and reports its message.
   */
  private class LeverFailure(message: String) : Exception(message)

  /**
   * Result of reverifying one record: the record (a copy with a fresh sha_after when a file was
   * rewritten), how many keys were restored, and whether the lever asked for read-only.
   */
  data class Reverified(val record: JSONObject, val reset: Int, val readOnly: Boolean)

  /**
   * Shared by every lever in one apply call, so its totals cover the whole rung. skipped can only
   * grow through skip, which also keeps the per-reason tally and the key list in step.
   */
  class OpCount(
      applied: Int = 0,
      skipped: Int = 0,
      missing: Int = 0,
  ) {

    var applied = applied
    val skipped
      get() = skippedCount
    private var skippedCount = skipped
    var missing = missing
    // Count of skips per reason string, e.g. {"absent": 2, "no_file": 3}.
    private val reasons = mutableMapOf<String, Int>()
    private val files = JSONArray()
    private val skippedKeys = JSONArray()

    // Every skip is counted, but only the first 64 are kept as key entries, so the detail stays
    // bounded on large rungs. A null section is stored as JSON null, as for registry and power-cap
    // skips.
    fun skip(lever: Int, section: String?, key: String, reason: String) {
      skippedCount++
      reasons[reason] = (reasons[reason] ?: 0) + 1
      if (skippedKeys.length() < 64) {
        skippedKeys.put(
            JSONObject()
                .put("lever", lever)
                .put("section", section ?: JSONObject.NULL)
                .put("key", key)
                .put("reason", reason)
        )
      }
    }

    // Adds one report entry per lever target. The optional fields are written only when given, so
    // registry entries carry no path or candidate.
    fun file(
        lever: Int,
        found: Boolean,
        created: Boolean,
        applied: Int,
        skipped: Int,
        candidate: Int? = null,
        path: String? = null,
        foundPath: String? = null,
    ) {
      files.put(
          JSONObject()
              .put("lever", lever)
              .put("found", found)
              .put("created", created)
              .put("applied", applied)
              .put("skipped", skipped)
              .apply {
                if (path != null) put("path", path)
                if (candidate != null) put("candidate", candidate)
                if (foundPath != null) put("found_path", foundPath)
              }
      )
    }

    // Returns null rather than an empty object when nothing was skipped or reported.
    fun detail(): JSONObject? {
      val detail = JSONObject()
      if (reasons.isNotEmpty()) {
        detail.put("skipped_reasons", JSONObject().apply { reasons.forEach { (k, v) -> put(k, v) } })
      }
      if (files.length() > 0) detail.put("files", files)
      if (skippedKeys.length() > 0) detail.put("skipped_keys", skippedKeys)
      return detail.takeIf { it.length() > 0 }
    }
  }

  /**
   * candidate is the index of the chosen name in the lever's candidates list, used to report which
   * path was found.
   */
  data class LeverTarget(val file: File, val candidate: Int)

  /**
   * The attemptId parameter is not read in this body. backupDir receives per-lever backups under
   * files/<index>. Each lever sees the strictFloor flag that was passed in.
   */
  suspend fun apply(
      context: Context,
      container: Container,
      roots: PathRoots,
      backupDir: File,
      rung: Rung,
      attemptId: Long = System.currentTimeMillis(),
      strictFloor: Boolean = false,
      onProgress: (Float, String) -> Unit = { _, _ -> },
  ): ApplyOutcome = withContext(Dispatchers.IO) {
    val levers = JSONArray()
    val opCount = OpCount()
    val dirs = mutableMapOf<Int, File>()
    // The lever's position i in the rung is its index everywhere: in records, in the backup file
    // name and in the dirs map.
    rung.levers.forEachIndexed { i, lever ->
      val record: JSONObject? =
          try {
            // Lever types outside these five give no record and no count.
            when (lever) {
              is Lever.EngineFile -> applyFile(i, lever, roots, backupDir, strictFloor, opCount, dirs)
              is Lever.ContainerSet -> applyContainer(i, lever, context, container, onProgress)
              is Lever.Registry -> applyRegistry(i, lever, container, strictFloor, opCount)
              is Lever.PowerCap -> applyPowerCap(i, lever, container, opCount)
              is Lever.Drirc -> applyDrirc(i, lever, container, backupDir)
              else -> null
            }
          } catch (e: CancellationException) {
            // Rethrown before the generic catch, so a cancelled apply is neither reported as
            // Failed nor reverted here.
            throw e
          } catch (e: Exception) {
            // The levers applied before the failing one come off again, so a failed rung leaves
            // nothing of itself behind.
            OptimizeReverter.revertLevers(context, container, levers.objects())
            // Reports how many records had been applied and the index of the lever that failed.
            return@withContext ApplyOutcome.Failed(levers.length(), i, e.message ?: e.toString())
          }
      // Levers that returned null, having nothing to write, leave no record and are not reverted.
      record?.let { levers.put(it) }
    }
    // NoOp covers rungs where no lever wrote anything, e.g. every file was missing or every op was
    // skipped.
    if (levers.length() == 0) {
      ApplyOutcome.NoOp(opCount.skipped, opCount.missing, opCount.detail())
    } else {
      ApplyOutcome.Applied(levers.objects(), opCount.applied, opCount.skipped, opCount.detail())
    }
  }

  /**
   * Picks the target file, decides op by op what to write, and writes the file only if at least
   * one op applies. It keeps a backup of the old bytes, writes atomically and compares the
   * read-back bytes. The returned record lists each key's prior value so it can be reverted. It
   * returns null, touching nothing, when no file is found or no op applies.
   */
  internal fun applyFile(
      i: Int,
      lever: Lever.EngineFile,
      roots: PathRoots,
      rungDir: File,
      strictFloor: Boolean,
      opCount: OpCount,
      dirs: MutableMap<Int, File>,
  ): JSONObject? {
    val format =
        ConfigFormats.forName(lever.format)
            ?: throw LeverFailure("unknown format ${lever.format}")
    // No candidate resolved: the lever counts as missing and each of its ops is skipped with
    // reason no_file.
    val target = leverTarget(roots, lever, dirs) ?: run {
      opCount.missing++
      lever.ops.forEach { opCount.skip(i, it.section, it.key, "no_file") }
      opCount.file(
          i,
          found = false,
          created = false,
          applied = 0,
          skipped = lever.ops.size,
          path = lever.path,
      )
      Timber.tag("Optimize")
          .i(
              "Lever $i: no file at ${lever.candidates.joinToString()}; " +
                  "${lever.ops.size} ops skipped (no_file)"
          )
      return null
    }
    val file = target.file
    val existed = file.isFile
    // A candidate resolved but no file is there. It may be created only when createIfMissing is
    // set and the parent is an existing folder; otherwise it is handled like no match.
    if (!existed && !(lever.createIfMissing && file.parentFile?.isDirectory == true)) {
      opCount.missing++
      lever.ops.forEach { opCount.skip(i, it.section, it.key, "no_file") }
      opCount.file(
          i,
          found = false,
          created = false,
          applied = 0,
          skipped = lever.ops.size,
          path = lever.path,
      )
      Timber.tag("Optimize")
          .i(
              "Lever $i: no file at ${lever.candidates.joinToString()}; " +
                  "${lever.ops.size} ops skipped (no_file)"
          )
      return null
    }
    if (file.isDirectory) throw LeverFailure("path is a folder")
    // The parent folder is remembered under this lever's index, and leverTarget passes the map to
    // path resolution for later levers in the same rung.
    file.parentFile?.let { dirs[i] = it }
    // False only for an existing file that cannot be written. A new file counts as writable.
    val wasWritable = !(existed && !file.canWrite())
    // A file that does not exist yet is treated as empty text, so reads on it find nothing and
    // every op sees the key as absent.
    val priorBytes = if (existed) file.readBytes() else ByteArray(0)
    // An existing file keeps the encoding detected from its bytes, so the written file matches the
    // original. A new file takes the lever's encoding.
    val codec = if (existed) TextCodecs.codecFor(priorBytes, lever.encoding) else TextCodecs.forNewFile(lever.encoding)
    val prior = TextCodecs.decode(priorBytes, codec)
    // INI ops are turned into their bare form before the decisions.
    val writes = if (format == IniFormat) lever.ops.map(IniFormat::bareOp) else lever.ops
    // Each op is paired with its effective op (or null) and a skip reason. An effective op gets
    // quotes added when the stored INI value is quoted.
    val decided =
        writes.map { op ->
          val (effective, skipReason) = decide(format, prior, op, strictFloor)
          op to (effective?.let { quotedLike(format, prior, it) } to skipReason)
        }
    // writableOps chooses which effective ops can go into the prior text. The skip step below
    // matches ops by identity against this list.
    val applying = ConfigFormats.writableOps(format, prior, decided.mapNotNull { it.second.first })
    // Each op that is not written gets a reason. If decide rejected it, its own reason is used, or
    // "unwritable" if none was given. If the key is not in the prior text it is "absent".
    // Otherwise it is "unwritable". For example, an only-existing op on a key missing from the
    // file arrives here as "absent".
    val skipped =
        decided.mapNotNull { (op, decision) ->
          when {
            decision.first == null -> op to (decision.second ?: "unwritable")
            applying.any { it === decision.first } -> null
            prior.isBlank() || !format.has(prior, decision.first!!) -> op to "absent"
            else -> op to "unwritable"
          }
        }
    skipped.forEach { (op, reason) -> opCount.skip(i, op.section, op.key, reason) }
    val applied = applying.size
    opCount.applied += applied
    // Counts as created only when the file was new and at least one key went in.
    val keysCreated = !existed && applying.isNotEmpty()
    // A candidate is reported only for a file that existed or was actually created, not for a
    // creatable path where nothing applied.
    val reportedCandidate = target.candidate.takeIf { existed || keysCreated }
    opCount.file(
        i,
        found = existed,
        created = keysCreated,
        applied = applied,
        skipped = skipped.size,
        candidate = reportedCandidate,
        path = lever.path,
        foundPath = reportedCandidate?.let { lever.candidates[it] },
    )
    // Builds a log summary such as "absent 2, not_lower 1".
    val breakdown =
        skipped
            .groupingBy { it.second }
            .eachCount()
            .entries
            .joinToString { "${it.key} ${it.value}" }
    Timber.tag("Optimize")
        .i(
            "Lever $i: ${file.absolutePath} exists=$existed, $applied applied, " +
                "${skipped.size} skipped${if (breakdown.isEmpty()) "" else " ($breakdown)"}"
        )
    // Nothing to write, so the file, backups and permissions stay as they were.
    if (applied == 0) return null
    val keys = JSONArray()
    // One key entry per section and key. The prior value comes from the original text, and op and
    // value come from the last op on that key, so repeated writes record the final state.
    applying
        .distinctBy { it.section to it.key }
        .forEach { op ->
          val pre = prior.takeIf { it.isNotBlank() }?.let { format.read(it, op) }
          applying.last { it.section == op.section && it.key == op.key }.let { final ->
            keys.put(
                JSONObject()
                    .put("section", op.section)
                    .put("key", op.key)
                    .put("prior", pre ?: JSONObject.NULL)
                    .put("op", final.op)
                    .put("value", final.value ?: JSONObject.NULL)
                    .apply {
                      // Marks an INI section that the write adds, so a revert can drop it. This
                      // applies only to non-delete ops in a named section other than "*" that the
                      // prior text lacks.
                      if (
                          format == IniFormat &&
                              !final.isDelete &&
                              op.section.isNotEmpty() &&
                              op.section != "*" &&
                              !IniFormat.hasSection(prior, op.section)
                      ) {
                        put("created_section", true)
                      }
                    }
            )
          }
        }
    val posts = ConfigFormats.applyVerified(format, prior, applying)
    val after = TextCodecs.encode(posts, codec)
    // The backup holds the original bytes and is written only for existing files. A created file
    // records backup as null.
    val backup = File(rungDir, "files/$i")
    if (existed) {
      backup.parentFile?.mkdirs()
      backup.writeBytes(priorBytes)
    }
    // Freezes the file again afterwards if the lever asks for read-only or the file was read-only
    // before. A read-only file is made writable just long enough for the write.
    val shouldFreeze = lever.readOnly || !wasWritable
    if (existed && !wasWritable) file.setWritable(true)
    OptimizeFiles.atomicWrite(file, after)
    val readBack = file.readBytes()
    // If the read-back bytes differ, the old bytes are restored (or the new file deleted) and the
    // read-only state put back before failing.
    if (!readBack.contentEquals(after)) {
      if (existed) OptimizeFiles.atomicWrite(file, priorBytes) else file.delete()
      if (existed && !wasWritable) file.setWritable(false, false)
      throw LeverFailure("file did not take")
    }
    // A failure to set read-only is only logged; the lever still counts as applied.
    if (shouldFreeze && !file.setWritable(false, false)) {
      Timber.tag("Optimize").w("Could not make ${file.name} read-only")
    }
    return JSONObject()
        .put("type", "engine_file")
        .put("index", i)
        .put("path", file.absolutePath)
        .put("format", lever.format)
        .put("encoding", lever.encoding)
        .put("existed", existed)
        .put("backup", if (existed) backup.absolutePath else JSONObject.NULL)
        .put("sha_before", if (existed) OptimizeFiles.sha256(priorBytes) else JSONObject.NULL)
        .put("sha_after", OptimizeFiles.sha256(readBack))
        .put("keys", keys)
        .put("read_only", lever.readOnly)
        .put("was_writable", wasWritable)
  }

  /**
   * Decides for one op whether to write it as given, write a changed value, or skip it with a
   * reason. Ops that need no comparison skip the file read. Otherwise the current value, unquoted
   * when needed, or the op's default sets the floor. The floor drives a ladder step through
   * retarget or, under a strict floor, the shouldApply test.
   */
  private fun decide(
      format: ConfigFormat,
      prior: String,
      op: FileOp,
      strictFloor: Boolean,
  ): Pair<FileOp?, String?> {
    // A step applies only to non-delete ops that carry a ladder.
    val step = op.down?.takeIf { !op.isDelete && op.ladder != null }
    // With no only-existing rule, no step and no strict floor (or a delete), the op is written as
    // given without reading the file.
    if (!op.onlyExisting && step == null && (!strictFloor || op.isDelete)) return op to null
    val current = prior.takeUnless { it.isBlank() }?.let { format.read(it, op) }
    val present = current != null || (prior.isNotBlank() && format.has(prior, op))
    // Only-existing ops, and JSON keys under a strict floor, are never added.
    if (!present && (op.onlyExisting || (strictFloor && format == JsonFormat && !op.create && !op.isDelete))) return null to "absent"
    if (op.isDelete) return op to null
    // The key exists but its value could not be read, so there is nothing to compare with.
    if (present && current == null) return null to "unreadable"
    // A quoted INI value is compared without its quotes when the op's value has none, e.g.
    // "\"60\"" is compared as 60.
    val realCurrent =
        if (current != null && inQuotes(format, current, op)) current.substring(1, current.length - 1)
        else current
    // An absent key falls back to the op's default as the floor.
    val floor = realCurrent ?: op.default
    if (step != null) {
      val ladder = op.ladder!!
      val target =
          OptimizeRelative.retarget(
              floor,
              op.value!!,
              ladder,
              op.lowerIs,
              step,
          )
      // retarget returning null means no target exists from this floor; stepSkip then names the
      // reason.
      return if (target != null) op.copy(value = target) to null
      else null to stepSkip(floor, ladder, op.lowerIs, step)
    }
    // Without a strict floor, an op with neither a step nor an only-existing rule is written
    // unchanged once it has passed the presence checks.
    if (!strictFloor) return op to null
    // Under a strict floor a value is written only when shouldApply accepts it against the current
    // value or default. Otherwise it is skipped as "not_lower".
    return if (OptimizeRelative.shouldApply(floor, op.value!!, op.ladder, op.lowerIs)) op to null
    else null to "not_lower"
  }

  private fun stepSkip(
      current: String?,
      ladder: List<String?>,
      lowerIs: String?,
      step: Int,
  ): String {
    val here = current?.let { OptimizeRelative.levelOf(it, ladder, lowerIs) }
    // "not_lower" only for a non-zero step from a current value that is not on the ladder. A zero
    // step, no current value, or a value found on the ladder gives "at_floor".
    return if (step != 0 && current != null && here == null) "not_lower" else "at_floor"
  }

  /**
   * Wraps the op's value in quotes when the stored INI value is quoted and the op's value is not.
   * For example, a stored value "\"High\"" and an op value Low give a written value of "\"Low\"".
   */
  private fun quotedLike(
      format: ConfigFormat,
      prior: String,
      op: FileOp,
  ): FileOp =
      if (inQuotes(format, prior.takeUnless { it.isBlank() }?.let { format.read(it, op) }, op)) {
        op.copy(value = "\"${op.value}\"")
      } else {
        op
      }

  /**
   * Needs at least two characters, so a lone quote mark is not taken as a quoted empty value.
   */
  private fun quotedValue(text: String) =
      text.length >= 2 && text.startsWith('"') && text.endsWith('"')

  // An INI value stored in quotes, written by an op whose value has no quotes of its own.
  private fun inQuotes(
      format: ConfigFormat,
      current: String?,
      op: FileOp,
  ): Boolean {
    // Ops without a value, such as deletes, are never treated as quoted.
    val value = op.value ?: return false
    return format == IniFormat &&
        current != null &&
        quotedValue(current) &&
        !quotedValue(value) &&
        !value.contains('"')
  }

  /**
   * Merges the lever's options for its executable into the container's drirc file and backs up the
   * old bytes. The file is written atomically, then read back both as bytes and as parsed options.
   * Any mismatch restores the old file, or deletes a new one, and fails the lever. This lever does
   * not update OpCount.
   */
  private fun applyDrirc(
      i: Int,
      lever: Lever.Drirc,
      container: Container,
      rungDir: File,
  ): JSONObject {
    val file = OptimizeFiles.drirc(container)
    if (file.isDirectory) throw LeverFailure("drirc is a folder")
    val existed = file.isFile
    val before = if (existed) file.readBytes() else ByteArray(0)
    val merged =
        Driconf.merge(before.toString(Charsets.UTF_8), lever.executable, lever.options)
    val contents = merged.text.toByteArray(Charsets.UTF_8)
    val backup = File(rungDir, "files/$i")
    if (existed) {
      backup.parentFile?.mkdirs()
      backup.writeBytes(before)
    }
    OptimizeFiles.atomicWrite(file, contents)
    val readBack = file.readBytes()
    val parsed =
        runCatching { Driconf.read(readBack.toString(Charsets.UTF_8), lever.executable) }
            .getOrNull()
    // Every requested option must parse back with exactly the requested value. A drirc that fails
    // to parse counts as not taken.
    if (
        !readBack.contentEquals(contents) ||
            parsed == null ||
            !(lever.options.orEmpty()).all { (name, value) -> parsed[name] == value }
    ) {
      if (existed) OptimizeFiles.atomicWrite(file, before) else file.delete()
      throw LeverFailure("drirc did not take")
    }
    return JSONObject()
        .put("type", "drirc")
        .put("index", i)
        .put("path", file.absolutePath)
        .put("executable", lever.executable ?: JSONObject.NULL)
        .put("existed", existed)
        .put("backup", if (existed) backup.absolutePath else JSONObject.NULL)
        .put("sha_before", if (existed) OptimizeFiles.sha256(before) else JSONObject.NULL)
        .put("sha_after", OptimizeFiles.sha256(readBack))
        .put(
            "keys",
            JSONArray().apply {
              // Keeps each option name with its prior value from the merge, null when it was
              // unset.
              merged.priors.forEach {
                put(
                    JSONObject()
                        .put("name", it.first)
                        .put("prior", it.second ?: JSONObject.NULL)
                )
              }
            },
        )
  }

  /**
   * Stores only the steps whose domain this device supports, encoded into the optimizePowerCap
   * extra. The previous extra is kept in the record for revert. The value is saved, then decoded
   * back and compared. A mismatch reverts to the prior value and fails the lever.
   */
  internal fun applyPowerCap(
      i: Int,
      lever: Lever.PowerCap,
      container: Container,
      opCount: OpCount,
      domains: Set<String> = PowerManager.powerCapDomains(),
  ): JSONObject? {
    val applying = lever.steps.filterKeys { it in domains }
    // No supported domain: one skip covers the whole lever, keyed by its domains sorted and
    // comma-joined, e.g. "a,b".
    if (applying.isEmpty()) {
      opCount.skip(i, null, lever.steps.keys.sorted().joinToString(","), "unsupported")
      return null
    }
    // An empty extra is recorded as null, meaning no cap was set before.
    val prior = container.getExtra("optimizePowerCap", "").takeIf { it.isNotEmpty() }
    val record =
        JSONObject()
            .put("type", "power_cap")
            .put("index", i)
            .put("prior", prior ?: JSONObject.NULL)
    container.putExtra("optimizePowerCap", PowerCap.encode(applying))
    container.saveData()
    if (PowerCap.decode(container.getExtra("optimizePowerCap", "")) != applying) {
      OptimizeReverter.revertPowerCap(container, record)
      throw LeverFailure("power setting did not take")
    }
    // Counts one applied op per lever, whatever the number of domains.
    opCount.applied++
    return record
  }

  /**
   * Writes values under one HKCU Software key in the container's user.reg. It first trims the list
   * by ladder steps or the strict floor, then merges, writes the hive, and reads the key back. Any
   * value whose canonical form does not match reverts this lever and fails it.
   */
  private suspend fun applyRegistry(
      i: Int,
      lever: Lever.Registry,
      container: Container,
      strictFloor: Boolean,
      opCount: OpCount,
  ): JSONObject? {
    // Only the current-user hive and keys under Software\ are accepted; anything else fails the
    // lever before the hive is read.
    if (!lever.hive.equals("HKCU", ignoreCase = true)) {
      throw LeverFailure("hive ${lever.hive} not allowed")
    }
    if (!lever.key.startsWith("Software\\", ignoreCase = true)) {
      throw LeverFailure("key outside Software")
    }
    val hive = OptimizeFiles.userHive(container)
    if (!hive.isFile) throw LeverFailure("user.reg missing")
    // The hive is read for current values only when a strict floor or a ladder step needs them.
    // Otherwise every value is written as given.
    val wanted =
        if (strictFloor || lever.values.any { it.down != null }) {
          val currents =
              WineRegistryText.read(
                  OptimizeFiles.readHive(hive),
                  lever.key,
                  lever.values.map { it.name },
              )
          lever.values.mapNotNull { value ->
            if (value.delete) return@mapNotNull value
            val raw = currents[value.name]
            val current =
                raw?.let {
                  // A value missing from the key gives a null current, which retarget and
                  // shouldApply receive as is.
                  OptimizeFiles.decodeRegistryValue(value.type!!, it)
                }
            val step = value.down?.takeIf { value.ladder != null }
            val decision: Pair<RegistryValue?, String?> =
                if (step != null) {
                  val ladder = value.ladder!!
                  val target =
                      OptimizeRelative.retarget(
                          current,
                          value.data!!,
                          ladder,
                          value.lowerIs,
                          step,
                      )
                  if (target != null) value.copy(data = target) to null
                  else null to stepSkip(current, ladder, value.lowerIs, step)
                } else if (!strictFloor) value to null
                else if (OptimizeRelative.shouldApply(current, value.data!!, value.ladder, value.lowerIs))
                    value to null
                else null to "not_lower"
            val (effective, skipReason) = decision
            // A rejected value is counted as skipped under its name, with a null section.
            if (effective == null) opCount.skip(i, null, value.name, skipReason ?: "not_lower")
            effective
          }
        } else lever.values
    opCount.applied += wanted.size
    val skipped = lever.values.size - wanted.size
    // Nothing to write: the key is reported as found with everything skipped, and the hive stays
    // as it was.
    if (wanted.isEmpty()) {
      opCount.file(i, true, false, 0, skipped)
      Timber.tag("Optimize")
          .i("Lever $i: registry ${lever.key}, 0 applied, $skipped skipped")
      return null
    }
    val changes =
        wanted.map {
          WineRegistryText.Change(
              it.name,
              if (it.delete) null else OptimizeFiles.encodeRegistryValue(it.type!!, it.data!!),
          )
        }
    // Merges the changes into the current hive text under the key, passing the current time.
    val outcome = WineRegistryText.merge(OptimizeFiles.readHive(hive), lever.key, changes, System.currentTimeMillis())
    opCount.file(
        i,
        outcome.sectionExisted,
        !outcome.sectionExisted,
        wanted.size,
        skipped,
    )
    Timber.tag("Optimize")
        .i("Lever $i: registry ${lever.key}, ${wanted.size} applied, $skipped skipped")
    // Priors are paired with changes by index. applied holds the canonical form of the new raw
    // value, or null for a delete.
    val priors =
        JSONArray().apply {
          outcome.priors.forEachIndexed { idx, prior ->
            put(
                JSONObject()
                    .put("name", prior.name)
                    .put(
                        "prior",
                        prior.lines?.let { JSONArray(it) } ?: JSONObject.NULL,
                    )
                    .put("applied", changes[idx].raw?.let { WineRegistryText.canonical(it) } ?: JSONObject.NULL)
                    .put("raw", changes[idx].raw ?: JSONObject.NULL)
            )
          }
        }
    // Built before writing so that a failed check can pass it straight to the reverter.
    val record =
        JSONObject()
            .put("type", "registry")
            .put("index", i)
            .put("hive", "HKCU")
            .put("key", lever.key)
            .put("section_existed", outcome.sectionExisted)
            .put("values", priors)
    OptimizeFiles.writeHive(hive, outcome.text)
    val verified =
        WineRegistryText.read(
            OptimizeFiles.readHive(hive),
            lever.key,
            changes.map { it.name },
        )
    // A delete took when the value is gone. A write took when the read-back value has the same
    // canonical form as the written raw value.
    changes.forEach {
      val value = verified[it.name]
      val raw = it.raw
      val took =
          if (raw == null)
              value == null
          else value != null && WineRegistryText.canonical(value) == WineRegistryText.canonical(raw)
      if (!took) {
        // Only this lever's record is reverted here, and no Context is passed.
        OptimizeReverter.revertLevers(null, container, listOf(record))
        throw LeverFailure("registry value ${it.name} did not take")
      }
    }
    return record
  }

  /**
   * Dispatches by record type. Types other than engine_file and registry give null, meaning
   * nothing to reverify.
   */
  internal fun reverify(
      container: Container,
      record: JSONObject,
      lever: Lever?,
      skip: Set<String>,
  ): Reverified? =
      when (record.optString("type")) {
        "engine_file" -> reverifyFile(record, lever, skip)
        "registry" ->
            reverifyRegistry(OptimizeFiles.userHive(container), record, lever, skip)
        else -> null
      }

  /**
   * Re-applies written ops whose values drifted, leaving out keys whose ids are in skip. It
   * returns null when the file is gone, the format is unknown or writtenOps yields null. When
   * nothing drifted it only puts the read-only state back. Otherwise it rewrites the drifted keys,
   * checks the bytes, and returns a copy of the record with a new sha_after.
   */
  internal fun reverifyFile(
      record: JSONObject,
      lever: Lever?,
      skip: Set<String>,
  ): Reverified? {
    val file = File(record.getString("path"))
    if (!file.isFile) return null
    val format = ConfigFormats.forName(record.optString("format")) ?: return null
    val path = record.getString("path")
    val ops =
        OptimizeDrift
            .writtenOps(record, lever)
            ?.filter { OptimizeDrift.fileKeyId(path, it) !in skip } ?: return null
    val readOnly = record.optBoolean("read_only", false)
    // Freezes again when the lever asked for read-only or the file was read-only before the first
    // apply. Old records without was_writable count as writable.
    val freeze = readOnly || !record.optBoolean("was_writable", true)
    val bytes = file.readBytes()
    val codec = TextCodecs.codecFor(bytes, record.optString("encoding", "default"))
    val before = TextCodecs.decode(bytes, codec)
    val drift = OptimizeDrift.fileDrift(format, before, ops)
    val writable = ConfigFormats.writableOps(format, before, drift)
    if (writable.isEmpty()) {
      if (freeze && file.canWrite()) file.setWritable(false, false)
      return Reverified(record, 0, readOnly)
    }
    val contents =
        TextCodecs.encode(ConfigFormats.applyVerified(format, before, writable), codec)
    if (!file.canWrite()) file.setWritable(true)
    OptimizeFiles.atomicWrite(file, contents)
    val readBack = file.readBytes()
    // No rollback here: the rewrite only put back values this code had written before.
    if (!readBack.contentEquals(contents)) throw LeverFailure("file did not take")
    if (freeze) file.setWritable(false, false)
    // The toString round trip builds a separate JSONObject, so the caller's record keeps its old
    // hash.
    return Reverified(
        JSONObject(record.toString()).put("sha_after", OptimizeFiles.sha256(readBack)),
        writable.size,
        readOnly,
    )
  }

  /**
   * Restores drifted values of a registry record, leaving out names in skip. The raw value to
   * write is chosen in order: null when the record applied a delete, the stored raw value, or else
   * the lever's last non-delete value with that name (case-insensitive). A name with none of these
   * is left alone. After writing, any restored name that still drifts fails the call.
   */
  internal fun reverifyRegistry(
      hive: File,
      record: JSONObject,
      lever: Lever?,
      skip: Set<String>,
  ): Reverified? {
    if (!hive.isFile) return null
    val current = OptimizeFiles.readHive(hive)
    val key = record.getString("key")
    val drift =
        OptimizeDrift
            .registryDrift(current, record)
            .filter { OptimizeDrift.registryKeyId(key, it) !in skip }
    if (drift.isEmpty()) return Reverified(record, 0, false)
    val records = record.optJSONArray("values").objects()
    val wanted = (lever as? Lever.Registry)?.values.orEmpty()
    val restore =
        drift.mapNotNull { name ->
          val valueRecord = records.first { it.getString("name") == name }
          val raw =
              when {
                valueRecord.isNull("applied") -> null
                valueRecord.has("raw") && !valueRecord.isNull("raw") ->
                    valueRecord.getString("raw")
                else ->
                    wanted
                        .lastOrNull { it.name.equals(name, ignoreCase = true) && !it.delete }
                        ?.let { OptimizeFiles.encodeRegistryValue(it.type!!, it.data!!) }
                        ?: return@mapNotNull null
              }
          WineRegistryText.Change(name, raw)
        }
    if (restore.isEmpty()) return Reverified(record, 0, false)
    OptimizeFiles.writeHive(
        hive,
        WineRegistryText.merge(current, key, restore, System.currentTimeMillis()).text,
    )
    val after = OptimizeDrift.registryDrift(OptimizeFiles.readHive(hive), record)
    if (after.any { name -> restore.any { it.name == name } }) {
      throw LeverFailure("registry values did not take")
    }
    return Reverified(record, restore.size, false)
  }

  /**
   * Normalises and validates every key and value before any change is made. It records the prior
   * values, then sends config and env edits through SupportSuggestionApplier. After that it sets
   * the fps limit, screen size and extras directly, saving once. It re-reads every key, and any
   * exception reverts this lever's record and is rethrown.
   */
  private suspend fun applyContainer(
      i: Int,
      lever: Lever.ContainerSet,
      context: Context,
      container: Container,
      onProgress: (Float, String) -> Unit,
  ): JSONObject {
    val set =
        lever.set.map { (rawKey, rawValue) ->
          val key = canonicalContainerKey(rawKey)
          key to
              (if (key in EXTRA_KEYS) extraValue(key, rawValue) ?: rawValue else rawValue)
        }
    set.firstOrNull { (key, _) -> !isAllowedContainerKey(key) }?.let {
      throw LeverFailure("container key ${it.first} not allowed")
    }
    set.firstOrNull { (key, value) -> key == "screenSize" && !SCREEN_SIZE.matches(value) }
        ?.let { throw LeverFailure("bad screen size") }
    set.firstOrNull { (key, value) -> key in EXTRA_KEYS && extraValue(key, value) == null }
        ?.let { throw LeverFailure("bad ${it.first} value ${it.second}") }
    set.firstOrNull { (key, value) ->
      key == "graphicsDriverConfig.presentMode" && value !in PRESENT_MODES
    }
        ?.let { throw LeverFailure("bad present mode ${it.second}") }
    val dxvk = dxvkOptions(set)
    dxvk.firstOrNull { !DXVK_VALUE.matches(it.second) }?.let {
      throw LeverFailure("bad DXVK value for ${it.first}")
    }
    val live = ContainerUtils.toContainerData(container)
    val before = JSONArray()
    val edits = mutableListOf<SupportSuggestionApplier.Edit>()
    set.forEach { (key, value) ->
      if (isDxvkOption(key) || key == "envVars.DXVK_CONFIG") return@forEach
      when {
        // The prior fps state is the pair of limiter extras, so a revert can restore both.
        key == "fpsLimit" ->
            before.put(
                JSONObject()
                    .put("key", key)
                    .put("enabled", container.getExtra("fpsLimiterEnabled"))
                    .put("target", container.getExtra("fpsLimiterTarget"))
            )
        else -> {
          before.put(
              JSONObject().put("key", key).put("value", liveValue(container, live, key) ?: JSONObject.NULL)
          )
          // Screen size and extras are not config edits; they are written straight to the
          // container after the edits.
          if (key != "screenSize" && key !in EXTRA_KEYS) editFor(key, value)?.let(edits::add)
        }
      }
    }
    // The whole prior DXVK_CONFIG is recorded once, however many options change.
    if (dxvk.isNotEmpty()) {
      val config = configValue(live, "envVars.DXVK_CONFIG")
      before.put(JSONObject().put("key", "envVars.DXVK_CONFIG").put("value", config ?: JSONObject.NULL))
      edits.add(
          SupportSuggestionApplier.Edit("envVars", "DXVK_CONFIG", dxvkMerged(config, dxvk))
      )
    }
    val record =
        JSONObject().put("type", "container").put("index", i).put("before", before)
    return try {
      if (edits.isNotEmpty()) {
        val result =
            SupportSuggestionApplier.applyEdits(
                context,
                container,
                live,
                edits,
                onProgress,
                {},
                "optimize",
            )
        if (result != SupportSuggestionApplier.Result.Done) {
          throw LeverFailure("container edit failed: $result")
        }
      }
      var saved = false
      set.forEach { (key, value) ->
        when {
          key == "fpsLimit" -> {
            applyFps(container, value)
            saved = true
          }
          key == "screenSize" -> {
            container.setScreenSize(value)
            saved = true
          }
          key in EXTRA_KEYS -> {
            container.putExtra(key, value)
            saved = true
          }
        }
      }
      if (saved) container.saveData()
      val after = ContainerUtils.toContainerData(container)
      // Each plain key must read back equal to the requested value, ignoring case. The fps limit
      // is not checked here, and DXVK options are checked one by one below.
      set.forEach { (key, value) ->
        if (key == "fpsLimit" || isDxvkOption(key) || key == "envVars.DXVK_CONFIG") return@forEach
        if (liveValue(container, after, key).equals(value, ignoreCase = true).not()) {
          throw LeverFailure("$key did not take")
        }
      }
      val config = configValue(after, "envVars.DXVK_CONFIG").orEmpty()
      dxvk.forEach { (name, value) ->
        if (dxvkConfigGet(config, name) != value) {
          throw LeverFailure("DXVK option $name did not take")
        }
      }
      record
    } catch (e: Exception) {
      OptimizeReverter.revertLevers(context, container, listOf(record))
      throw e
    }
  }

  /**
   * Resolves a dotted key to its current value. For example, "dxwrapperConfig.a.b" reads option b
   * from DXVK_CONFIG, and "envVars.NAME" reads an env var. "parent.sub" looks up sub in the
   * key/value list stored under parent, and a plain key reads the field itself. Missing values
   * give null.
   */
  internal fun configValue(live: ContainerData, key: String): String? =
      when {
        isDxvkOption(key) ->
            configValue(live, "envVars.DXVK_CONFIG")?.let { dxvkConfigGet(it, key.substringAfter('.')) }
        key.startsWith("envVars.") -> {
          val vars = EnvVars(live.envVars)
          val name = key.substringAfter('.')
          if (vars.has(name)) vars.get(name) else null
        }
        key.contains('.') ->
            KeyValueSet(SuggestionConfigKeys.configValueOf(live, key.substringBefore('.')) ?: "")
                .firstOrNull { it[0] == key.substringAfter('.') }
                ?.let { it[1] }
        else -> SuggestionConfigKeys.configValueOf(live, key)
      }

  // Global DXVK options are the entries before the first [section] header.
  private fun dxvkGlobalParts(config: String): Pair<MutableList<String>, Int> {
    // Empty entries are dropped, so "a=1;;b=2;[x.exe];c=3" gives ["a=1", "b=2", "[x.exe]", "c=3"]
    // with end 2.
    val parts = config.split(';').map { it.trim() }.filter { it.isNotEmpty() }.toMutableList()
    val end = parts.indexOfFirst { it.startsWith("[") }.takeIf { it >= 0 } ?: parts.size
    return parts to end
  }

  /**
   * Works on the global entries only. For example, with "a=1;[x.exe];a=2", putting a=3 gives
   * "a=3;[x.exe];a=2" and putting b=5 gives "a=1;b=5;[x.exe];a=2". A null value removes the first
   * global match. The result is joined with ";", without empty entries.
   */
  internal fun dxvkConfigPut(config: String, name: String, value: String?): String {
    val (parts, end) = dxvkGlobalParts(config)
    val at = parts.subList(0, end).indexOfFirst { dxvkKey(it) == name }
    val entry = value?.let { "$name=$it" }
    if (entry == null) {
      if (at >= 0) parts.removeAt(at)
    } else if (at >= 0) {
      parts[at] = entry
    } else {
      parts.add(end, entry)
    }
    return parts.joinToString(";")
  }

  internal fun dxvkConfigGet(config: String, name: String): String? {
    val (parts, end) = dxvkGlobalParts(config)
    // The last global entry for the name wins. Its value is trimmed and surrounding quotes
    // removed, so b = "x" reads as x.
    val entry = parts.subList(0, end).lastOrNull { dxvkKey(it) == name } ?: return null
    return entry.substringAfter('=').trim().removeSurrounding("\"")
  }

  /**
   * Needs two dots, as in "dxwrapperConfig.a.b"; a single-dot dxwrapperConfig key is an ordinary
   * sub-key.
   */
  internal fun isDxvkOption(key: String) =
      key.startsWith("dxwrapperConfig.") && key.substringAfter('.').contains('.')

  /**
   * Entries with no '=' or with '=' first, such as section headers, have no key.
   */
  private fun dxvkKey(entry: String): String? =
      entry.indexOf('=').takeIf { it > 0 }?.let { entry.substring(0, it).trim() }

  internal fun isAllowedContainerKey(key: String): Boolean =
      when {
        key == "fpsLimit" || key == "screenSize" || key in EXTRA_KEYS -> true
        // "envVars." is 8 characters, so this requires a non-empty variable name.
        key.startsWith("envVars.") -> key.length > 8
        key.contains('.') -> key.substringBefore('.') in SupportSuggestion.KV_PARENTS
        else -> key in SuggestionConfigKeys.APPLICABLE_CONFIG_KEYS && key != "envVars"
      }

  /**
   * Maps the alias presentMode to its full key and strips "extras." from known extra keys, so
   * "extras.gamescopeScalingFilter" becomes "gamescopeScalingFilter".
   */
  internal fun canonicalContainerKey(key: String): String =
      when {
        key == "presentMode" -> "graphicsDriverConfig.presentMode"
        key.startsWith("extras.") && key.removePrefix("extras.") in EXTRA_KEYS -> key.removePrefix("extras.")
        else -> key
      }

  /**
   * An env var becomes an edit of envVars named by the variable; another dotted key is edited
   * whole; a plain key with a null value gives no edit.
   */
  internal fun editFor(key: String, value: String?): SupportSuggestionApplier.Edit? =
      when {
        key.startsWith("envVars.") ->
            SupportSuggestionApplier.Edit("envVars", key.substringAfter('.'), value)
        key.contains('.') -> SupportSuggestionApplier.Edit(key, null, value)
        else -> value?.let { SupportSuggestionApplier.Edit(key, null, it) }
      }

  internal fun liveValue(
      container: Container,
      live: ContainerData,
      key: String,
  ): String? =
      when {
        key == "screenSize" -> container.getScreenSize()
        key in EXTRA_KEYS -> container.getExtra(key, "").takeIf { it.isNotEmpty() }
        else -> configValue(live, key)
      }

  /**
   * A positive limit turns the limiter on with that target. "0" turns it off and leaves the stored
   * target as it is. Anything else fails the lever.
   */
  internal fun applyFps(container: Container, value: String) {
    val parsed = parsePositiveFpsLimit(value.trim())
    when {
      parsed != null -> {
        container.putExtra("fpsLimiterEnabled", true)
        container.putExtra("fpsLimiterTarget", parsed)
      }
      value.trim() == "0" -> container.putExtra("fpsLimiterEnabled", false)
      else -> throw LeverFailure("bad fps limit $value")
    }
  }

  /**
   * Returns the normalised value, or null when the value is not valid for the key. The scaling
   * filter must match a known filter id. The output resolution must be "off", "device" or a screen
   * size.
   */
  internal fun extraValue(key: String, value: String): String? {
    val clean = value.trim().lowercase(Locale.ROOT)
    return when (key) {
      "gamescopeScalingFilter" -> GamescopeScalingFilter.fromId(clean)?.id
      "gamescopeOutputResolution" ->
          clean.takeIf { it == "off" || it == "device" || SCREEN_SIZE.matches(it) }
      else -> null
    }
  }

  /**
   * Lists the key and value pairs of the global entries, with values unquoted as in dxvkConfigGet.
   */
  internal fun dxvkConfigEntries(config: String): List<Pair<String, String>> {
    val (parts, end) = dxvkGlobalParts(config)
    return parts.subList(0, end).mapNotNull { entry ->
      dxvkKey(entry)?.let { it to entry.substringAfter('=').trim().removeSurrounding("\"") }
    }
  }

  /**
   * Gathers options from both dxwrapperConfig.x.y keys and full DXVK_CONFIG values. A DXVK_CONFIG
   * value with no global key=value entry fails the lever.
   */
  internal fun dxvkOptions(set: List<Pair<String, String>>) =
      set.flatMap { (key, value) ->
        when {
          isDxvkOption(key) -> listOf(key.substringAfter('.') to value)
          key == "envVars.DXVK_CONFIG" ->
            dxvkConfigEntries(value).ifEmpty { throw LeverFailure("DXVK_CONFIG has no entries") }
          else -> emptyList()
        }
      }

  /**
   * Folds the options in order into the current config, so a later duplicate name overrides an
   * earlier one.
   */
  internal fun dxvkMerged(current: String?, options: List<Pair<String, String>>) =
      options.fold(current.orEmpty()) { config, (name, value) ->
        dxvkConfigPut(config, name, value)
      }

  /**
   * Walks the candidates in order. Without pickNewest, the first existing file wins. With it, the
   * most recently modified existing file wins, and a tie keeps the earlier one. A creatable path
   * is used only when no file exists, and only the first creatable one counts. Candidates that do
   * not resolve are passed over.
   */
  internal fun leverTarget(
      roots: PathRoots,
      lever: Lever.EngineFile,
      dirs: Map<Int, File>,
  ): LeverTarget? {
    var creatable: LeverTarget? = null
    var freshest: LeverTarget? = null
    lever.candidates.forEachIndexed { index, name ->
      val file = OptimizePaths.resolve(roots, name, lever.createIfMissing, dirs) ?: return@forEachIndexed
      val creates =
          lever.createIfMissing &&
              !file.exists() &&
              file.parentFile?.let {
                it.isDirectory && OptimizePaths.creatable(file)
              } == true
      if (!file.isFile && !creates) return@forEachIndexed
      if (creates) {
        if (creatable == null) creatable = LeverTarget(file, index)
        return@forEachIndexed
      }
      if (!lever.pickNewest) return LeverTarget(file, index)
      if (freshest == null || file.lastModified() > freshest!!.file.lastModified()) {
        freshest = LeverTarget(file, index)
      }
    }
    return freshest ?: creatable
  }
}
