package app.jalmetra.theme.sound

import app.jalmetra.theme.ThemeZip
import java.io.File
import java.util.Locale
import kotlin.random.Random

/**
 * UI-sound resolution: maps each [UiSound] and music slot to audio files inside a sound
 * pack, using Steam sound filenames as the lookup names.
 */
object SteamSounds {
  private val AUDIO_EXTENSIONS = setOf("wav", "mp3", "ogg", "m4a", "flac")

  /** Every Steam sound filename this build knows. */
  private val ALL: List<String> =
    listOf(
      "bumper_end.wav",
      "confirmation_negative.wav",
      "confirmation_positive.wav",
      "deck_ui_achievement_toast.wav",
      "deck_ui_bumper_end_02.wav",
      "deck_ui_default_activation.wav",
      "deck_ui_hide_modal.wav",
      "deck_ui_into_game_detail.wav",
      "deck_ui_launch_game.wav",
      "deck_ui_message_toast.wav",
      "deck_ui_misc_01.wav",
      "deck_ui_misc_08.wav",
      "deck_ui_misc_10.wav",
      "deck_ui_navigation.wav",
      "deck_ui_out_of_game_detail.wav",
      "deck_ui_show_modal.wav",
      "deck_ui_side_menu_fly_in.wav",
      "deck_ui_side_menu_fly_out.wav",
      "deck_ui_slider_down.wav",
      "deck_ui_slider_up.wav",
      "deck_ui_switch_toggle_off.wav",
      "deck_ui_switch_toggle_on.wav",
      "deck_ui_tab_transition_01.wav",
      "deck_ui_tile_scroll.wav",
      "deck_ui_toast.wav",
      "deck_ui_typing.wav",
      "deck_ui_volume.wav",
      "pop_sound.wav",
      "steam_at_mention.m4a",
      "steam_chatroom_notification.m4a",
      "ui_steam_message_old_smooth.m4a",
      "ui_steam_smoother_friend_join.m4a",
      "ui_steam_smoother_friend_online.m4a",
    )

  /** Steam filenames tried, in order, for each [UiSound]. */
  private val TABLE: Map<UiSound, List<String>> =
    mapOf(
      UiSound.NAVIGATE to listOf("deck_ui_misc_10.wav", "deck_ui_navigation.wav"),
      UiSound.SELECT to listOf("deck_ui_default_activation.wav", "confirmation_positive.wav"),
      UiSound.BACK to listOf("confirmation_negative.wav", "deck_ui_out_of_game_detail.wav"),
      UiSound.TAB to listOf("deck_ui_tab_transition_01.wav"),
      UiSound.MENU_OPEN to listOf("deck_ui_side_menu_fly_in.wav"),
      UiSound.MENU_CLOSE to listOf("deck_ui_side_menu_fly_out.wav"),
      UiSound.DIALOG_OPEN to listOf("deck_ui_show_modal.wav"),
      UiSound.DIALOG_CLOSE to listOf("deck_ui_hide_modal.wav"),
      UiSound.TOGGLE_ON to listOf("deck_ui_switch_toggle_on.wav"),
      UiSound.TOGGLE_OFF to listOf("deck_ui_switch_toggle_off.wav"),
      UiSound.SLIDER to listOf("deck_ui_slider_up.wav", "deck_ui_slider_down.wav"),
      UiSound.SLIDER_DOWN to listOf("deck_ui_slider_down.wav", "deck_ui_slider_up.wav"),
      UiSound.TYPE to listOf("deck_ui_typing.wav"),
      UiSound.PAGE_IN to listOf("deck_ui_into_game_detail.wav"),
      UiSound.PAGE_OUT to listOf("deck_ui_out_of_game_detail.wav"),
      UiSound.LAUNCH to listOf("deck_ui_launch_game.wav"),
      UiSound.ERROR to listOf("deck_ui_bumper_end_02.wav", "bumper_end.wav"),
      UiSound.NOTIFY to listOf("deck_ui_toast.wav", "deck_ui_message_toast.wav"),
    )

  /**
   * Files to try for a concrete Steam [steamName]: the pack's mapped files that exist,
   * else a pack file with that same name. Ignored names yield nothing.
   */
  fun candidates(dir: File, manifest: SoundPackManifest, steamName: String): List<File> {
    // The ignore list wins over both the mapping and a same-name file.
    if (steamName in manifest.ignore) return emptyList()
    // Mapped files missing on disk are dropped; if none remain, the same-name file is the
    // fallback.
    manifest.mappings[steamName]
      ?.mapNotNull { packFile(dir, it) }
      ?.takeIf { it.isNotEmpty() }
      ?.let { return it }
    return listOfNotNull(packFile(dir, steamName))
  }

  /** Files to try for a semantic [sound] via the Steam fallback [TABLE]. */
  fun candidates(dir: File, manifest: SoundPackManifest, sound: UiSound): List<File> =
    TABLE[sound].orEmpty().firstNotNullOfOrNull { steam ->
      candidates(dir, manifest, steam).ifEmpty { null }
    } ?: emptyList()

  /** Uniform random pick from randomization variants. */
  fun <T> pick(options: List<T>, random: Random = Random.Default): T? =
    if (options.isEmpty()) null else options[random.nextInt(options.size)]

  /**
   * The background track to loop on the menu, or null. Taken from the pack's
   * `menu_music.mp3` mapping, else a `menu_music.mp3` file in the pack.
   */
  fun menuMusic(dir: File, manifest: SoundPackManifest, random: Random = Random.Default): File? =
    pick(musicCandidates(dir, manifest, "menu_music.mp3"), random)

  /** The intro track, resolved like [menuMusic] from `intro_music.mp3`. */
  fun introMusic(dir: File, manifest: SoundPackManifest, random: Random = Random.Default): File? =
    pick(musicCandidates(dir, manifest, "intro_music.mp3"), random)

  /**
   * Unlike candidates, music slots do not consult the ignore list.
   */
  private fun musicCandidates(dir: File, manifest: SoundPackManifest, slot: String): List<File> =
    manifest.mappings[slot]
      ?.mapNotNull { packFile(dir, it) }
      ?.takeIf { it.isNotEmpty() }
      ?: listOfNotNull(packFile(dir, slot))

  /** Number of music tracks (music packs) or [UiSound]s (sound packs) this pack resolves. */
  fun soundCount(dir: File, manifest: SoundPackManifest): Int =
    if (manifest.music) {
      // Counts resolved slots, so the result is 0 to 2; the random pick only matters for being
      // null or not.
      listOfNotNull(menuMusic(dir, manifest), introMusic(dir, manifest)).size
    } else {
      // A sound counts if any of its fallback Steam names resolves.
      UiSound.entries.count { candidates(dir, manifest, it).isNotEmpty() }
    }

  /** Resolve a pack-relative path to a real audio file inside [dir], else null. */
  fun packFile(dir: File, rel: String): File? {
    // Paths rejected by ThemeZip.safeEntryPath never reach the filesystem.
    val safe = ThemeZip.safeEntryPath(rel) ?: return null
    // A name with no dot gives an empty extension and is rejected.
    val ext = safe.substringAfterLast('.', "").lowercase(Locale.ROOT)
    if (ext !in AUDIO_EXTENSIONS) return null
    // Canonical root, so the prefix test below compares like with like.
    val root = dir.canonicalFile
    // Exact path first; then a case-insensitive walk so a `deck_ui_misc_10.WAV` reference
    // still finds its file. The canonical-prefix check keeps symlinks from escaping.
    val file = File(root, safe).takeIf { it.isFile }
      ?: findIgnoringCase(root, safe.split('/'))
        ?: return null
    // Canonicalizing resolves symlinks and dot segments before the containment check.
    val canon = file.canonicalFile
    // The trailing separator keeps the root itself and siblings sharing its prefix out: with root
    // /p/pack, /p/pack2/a.wav fails.
    return canon.takeIf { it.isFile && canon.path.startsWith(root.path + File.separator) }
  }

  private fun findIgnoringCase(root: File, parts: List<String>): File? {
    var cursor = root
    for ((i, part) in parts.withIndex()) {
      // listFiles is null when the cursor is not a directory or cannot be read.
      val names = cursor.listFiles() ?: return null
      // When several entries differ only in case, the first in listing order wins.
      cursor = names.firstOrNull { it.name.equals(part, ignoreCase = true) } ?: return null
      // Every part but the last must name a directory.
      if (i < parts.lastIndex && !cursor.isDirectory) return null
    }
    return cursor
  }

  /**
   * Throttle for the high-frequency navigate pip. Returns true if enough time elapsed
   * since [lastMillis] to fire again; a non-positive [lastMillis] never throttles.
   */
  fun navigateAllowed(lastMillis: Long, nowMillis: Long, cooldownMillis: Long = 35L): Boolean =
    lastMillis <= 0L || nowMillis - lastMillis !in 0L until cooldownMillis
}
