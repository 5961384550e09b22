package app.jalmetra.optimize

import java.io.File
import java.io.FileInputStream
import java.nio.file.Files

// Resolves path templates such as {steamUserdataPath}/**/remotecache.vdf,
// written with either slash, to real files under the container's roots.
// Every directory a resolution lists is counted against a budget, and
// matches must stay inside the roots.
object OptimizePaths {

  // Default budget of directory listings for one resolution
  private const val MAX_DIRS = 4096

  fun resolve(
    roots: PathRoots,
    template: String,
    /** Also accept a missing file whose parent directory exists */
    creatable: Boolean = false,
    dirs: Map<Int, File> = emptyMap(),
    maxDirs: Int = MAX_DIRS,
  ): File? = resolveCounted(roots, template, creatable, dirs, maxDirs).first

  /** Resolution plus the number of directories listed on the way */
  internal fun resolveCounted(
    roots: PathRoots,
    template: String,
    creatable: Boolean,
    dirs: Map<Int, File>,
    maxDirs: Int,
  ): Pair<File?, Int> {
    val name = roots.userHome?.name ?: "xuser"
    val path = template.replace('\\', '/').replace("{userName}", name)
    // The template must begin with a placeholder; otherwise nothing is listed and the count is
    // zero.
    val root = PLACEHOLDER.find(path) ?: return null to 0
    val id = root.groupValues[1]
    val base = base(roots, id, root.groupValues[2], dirs) ?: return null to 0

    // Empty pieces from doubled or trailing slashes are dropped. One segment that fails to parse,
    // such as "." or leftover braces, makes the whole template resolve to null.
    val segments = path.substring(root.range.last + 1)
      .split('/').filter { it.isNotEmpty() }.map { segment(it) ?: return null to 0 }

    // Templates made only of names, * and ** with no wildcard after the ** are walked without a
    // listing budget. Templates rooted at dirOf always keep the maxDirs budget.
    val walk = Walk(roots, if (id != "dirOf" && earlierForm(segments)) Int.MAX_VALUE else maxDirs)
    // A template containing any glob never accepts a missing file.
    val used = walkPath(walk, base, segments, creatable && segments.none { it is Seg.Glob })
    // A walk that ran out of budget reports no match
    if (used == null || walk.exhausted) return null to walk.listed
    // allowed requires the canonical path to lie strictly below a base, so a base directory itself
    // is never returned.
    return (if (walk.allowed(used)) used else null) to walk.listed
  }

  // True when the template uses only names, * and **, and nothing after
  // a ** is a wildcard. Such templates (unless rooted at dirOf) are walked
  // without a listing budget.
  private fun earlierForm(segments: List<Seg>): Boolean {
    val deep = segments.indexOf(Seg.Deep)
    if (segments.isNotEmpty() && segments.any {
        it !is Seg.Name && it !== Seg.Star && it !== Seg.Deep
      }
    ) return false
    if (deep >= 0) return segments.subList(deep + 1, segments.size).none { it.isWildcard }
    return true
  }

  /** Whether a resolved path names a concrete file rather than a pattern */
  internal fun creatable(file: File): Boolean = !file.path.contains('*') && !file.path.contains('?')

  /** {id} or {id:arg} at the start of a template */
  private val PLACEHOLDER = Regex("^\\{([A-Za-z]+)(?::([^}]*))?\\}")

  /** {nameFrom:file} - the component is read from the first line of file */
  private val NAME_FROM = Regex("^\\{nameFrom:([^{}]+)\\}$")

  /** Characters a name read from a file may not contain */
  private val NOT_IN_A_NAME = Regex("[\\x00-\\x1f\\x7f<>:\"/\\\\|?*{}]")

  /** A path component after substitution */
  private sealed class Seg {
    data class Name(val name: String) : Seg()
    /** ** - zero or more directories */
    object Deep : Seg()
    /** one directory, any name */
    object Star : Seg()
    /** one component, any name with * and ? */
    class Glob(val pattern: Regex) : Seg()
    object Up : Seg()
    /** one component named by the first line of a file in the walk */
    data class NameFrom(val file: String) : Seg()
    val isWildcard: Boolean
      get() = this is Deep || this is Star || this is Glob
  }

  /**
   * Listing budget and containment checks for one resolution. Once the
   * budget is spent, further listings come back empty and the walk is
   * marked exhausted.
   */
  private class Walk(private val roots: PathRoots, private var folders: Int) {
    var exhausted = false
      private set
    var listed = 0
      private set
    private val listings = HashMap<String, Array<File>>()
    private val canonicalBases by lazy {
      bases(roots).map { it.canonicalPath }.toList()
    }

    /** Children of a directory, listed at most once per resolution */
    fun list(dir: File): Array<File> {
      // A cached listing is returned before the budget is checked, so revisiting a directory costs
      // nothing. A non-directory costs nothing either.
      listings[dir.path]?.let { return it }
      if (!dir.isDirectory) return emptyArray()
      if (folders <= 0) {
        exhausted = true
        return emptyArray()
      }
      folders--
      listed++
      val listing = dir.listFiles() ?: emptyArray()
      listings[dir.path] = listing
      return listing
    }

    /**
     * A symlinked directory is followed only when its canonical target lies within a base.
     */
    fun dirs(dir: File): List<File> = list(dir).filter { child ->
      child.isDirectory && (!Files.isSymbolicLink(child.toPath()) || within(child))
    }

    fun child(dir: File, name: String): File {
      val exact = File(dir, name)
      // An existing exact path is found without a listing. Only the case-insensitive fallback
      // spends budget.
      if (exact.exists()) return exact
      return list(dir).firstOrNull { it.name.equals(name, ignoreCase = true) } ?: exact
    }

    /**
     * Unlike allowed, this accepts a base itself, so ".." may climb up to a root but never past
     * one.
     */
    fun within(dir: File): Boolean {
      val p = dir.canonicalPath
      return canonicalBases.any { p == it || p.startsWith(it + File.separator) }
    }

    fun allowed(file: File): Boolean {
      val p = file.canonicalPath
      return canonicalBases.any { p.startsWith(it + File.separator) }
    }
  }

  /** Directories a walk may stay within: the roots and the user home's
   *  direct subfolders */
  private fun bases(roots: PathRoots): MutableList<File> = listOfNotNull(
    roots.prefix, roots.userHome, roots.install,
  ).toMutableList().apply {
    // Each direct subfolder of the user home becomes a base. Since bases are canonicalised, a
    // symlinked subfolder extends containment to its target.
    roots.userHome?.listFiles()?.forEach { drive ->
      if (drive.isDirectory) add(drive)
    }
  }

  private fun base(
    roots: PathRoots,
    id: String,
    arg: String,
    nameSources: Map<Int, File>,
  ): File? = when (id) {
    "localLowAppDataPath" -> roots.userHome?.let { child(child(it, "AppData"), "LocalLow") }
    "localAppDataPath" -> roots.userHome?.let { child(child(it, "AppData"), "Local") }
    "roamingAppDataPath" -> roots.userHome?.let { child(child(it, "AppData"), "Roaming") }
    "documentsPath" -> roots.userHome?.let { child(it, "Documents") }
    "userProfilePath" -> roots.userHome
    "programDataPath" ->
      roots.prefix?.let { child(child(it, "drive_c"), "ProgramData") }
    "systemDrive" -> roots.prefix?.let { child(it, "drive_c") }
    "steamUserdataPath" -> {
      val accountId = roots.steamAccountId
      val prefix = roots.prefix
      if (accountId == null || prefix == null) null
      else {
        val userdata = listOf(
          "drive_c", "Program Files (x86)", "Steam", "userdata",
        ).fold(prefix) { dir, part -> child(dir, part) }
        child(userdata, accountId.toString())
      }
    }
    "gameInstallPath" -> roots.install
    "exeDir" -> {
      val exe = roots.install
      if (exe == null || arg.isEmpty()) null else findExeDir(exe, arg)
    }
    // A directory handed in by index
    "dirOf" -> arg.toIntOrNull()?.let { nameSources[it] }?.takeIf { it.isDirectory }
    else -> null
  }

  /** The component a {nameFrom} step reads: the first line of a small
   *  file in dir, without a leading BOM and trimmed. Null when the file
   *  cannot be read, the line is cut off, or it is not a plain name. */
  private fun nameIn(walk: Walk, dir: File, file: String): String? {
    // The file name is checked first so that a {nameFrom} step cannot climb or match a pattern.
    if (!plainName(file)) return null
    val source = walk.child(dir, file)
    if (!source.isFile || !walk.allowed(source)) return null
    val cap = 256
    val bytes = runCatching {
      FileInputStream(source).use { input ->
        val buf = ByteArray(cap)
        var n = 0
        while (n < cap) {
          val read = input.read(buf, n, cap - n)
          if (read < 0) break
          n += read
        }
        buf.copyOf(n)
      }
    }.getOrNull() ?: return null
    val content = String(bytes, Charsets.UTF_8).removePrefix("\uFEFF")
    val newline = content.indexOfFirst { it == '\n' || it == '\r' }
    // A read that fills all 256 bytes without a line break is rejected. This includes a file of
    // exactly 256 bytes.
    if (newline < 0 && bytes.size == cap) return null // cut off, cannot know what was dropped
    val line = (if (newline >= 0) content.substring(0, newline) else content).trim()
    if (!plainName(line)) return null
    return line
  }

  /**
   * Control characters, slashes, wildcards and braces are rejected, so a read name is always one
   * literal component.
   */
  private fun plainName(s: String) = s.isNotEmpty() && s != "." && s != ".." &&
    !NOT_IN_A_NAME.containsMatchIn(s)

  /**
   * Breadth-first search, at most five levels deep, for the directory
   * holding a file with the executable's name. Subdirectories are visited
   * in name order.
   */
  private fun findExeDir(exe: File, exeName: String): File? {
    // Only the last component counts, so "bin\game.exe" looks for "game.exe".
    val target = exeName.replace('\\', '/').substringAfterLast('/')
    var frontier = listOf(exe)
    // This checks the install directory and four levels below it. These listings are made directly
    // and are not counted against any walk budget.
    repeat(5) {
      for (dir in frontier) {
        dir.listFiles()?.forEach { child ->
          if (child.isFile && child.name.equals(target, ignoreCase = true)) return dir
        }
      }
      frontier = frontier.flatMap { dir ->
        val subdirs = dir.listFiles()
          ?.filter { it.isDirectory }
          ?.sortedBy { it.name.lowercase() }
          ?: emptyList()
        subdirs
      }
      if (frontier.isEmpty()) return null
    }
    return null
  }

  /**
   * Exact match first, then a case-insensitive match among the
   * directory's entries; the exact path when neither exists.
   */
  internal fun child(directory: File, name: String): File {
    val exact = File(directory, name)
    if (exact.exists()) return exact
    val files = directory.listFiles() ?: return exact
    return files.firstOrNull { it.name.equals(name, ignoreCase = true) } ?: exact
  }

  private fun step(walk: Walk, dir: File, seg: Seg): File? = when (seg) {
    is Seg.Name -> walk.child(dir, seg.name)
    is Seg.Up -> dir.parentFile?.takeIf { walk.within(it) }
    is Seg.NameFrom -> nameIn(walk, dir, seg.file)?.let { walk.child(dir, it) }
    else -> null // wildcards are handled by the recursion
  }

  /** Follows non-wildcard segments from dir */
  private fun named(walk: Walk, dir: File, segs: List<Seg>): File? {
    var current = dir
    for (seg in segs) current = step(walk, current, seg) ?: return null
    return current
  }

  /** Follows the segments from dir and returns the file they lead to;
   *  with wildcards, the newest match */
  private fun walkPath(walk: Walk, dir: File, segs: List<Seg>, creatable: Boolean): File? {
    // Without wildcards the resolved path is returned whether or not it exists. Here creatable is
    // not consulted, and the caller's allowed check still applies.
    if (segs.none { it.isWildcard }) return named(walk, dir, segs)
    return wild(walk, dir, segs, creatable)
  }

  private fun wild(walk: Walk, dir: File, segs: List<Seg>, creatable: Boolean): File? {
    val first = segs.indexOfFirst { it.isWildcard }
    // Existence, or creatability, is tested only once the last wildcard has been consumed.
    if (first < 0) return named(walk, dir, segs)?.takeIf { usable(it, creatable) }
    val head = named(walk, dir, segs.subList(0, first))
      ?: return null
    val rest = segs.subList(first + 1, segs.size)
    return when (val seg = segs[first]) {
      is Seg.Deep -> {
        if (rest.isEmpty() || rest.none { it.isWildcard }) {
          // ** followed only by plain steps
          deepNewest(walk, head, rest)
        } else {
          // ** followed by further wildcards
          newestMatch(walk, head, segs.subList(first, segs.size))
        }
      }
      is Seg.Star -> {
        val children = walk.dirs(head).sortedByDescending { it.lastModified() }
        // A trailing * yields the newest directory. Otherwise children are tried newest first, and
        // the first one with any match wins, even if an older sibling holds a newer file.
        if (rest.isEmpty()) children.firstOrNull()
        else children.firstNotNullOfOrNull { wild(walk, it, rest, creatable) }
      }
      is Seg.Glob -> {
        if (rest.isEmpty()) {
          // terminal glob - newest matching file
          walk.list(head).asSequence()
            .filter { it.isFile && seg.pattern.matches(it.name) && walk.allowed(it) }
            .maxByOrNull { it.lastModified() }
        } else {
          walk.dirs(head).asSequence()
            .filter { seg.pattern.matches(it.name) }
            .sortedByDescending { it.lastModified() }
            .firstNotNullOfOrNull { wild(walk, it, rest, creatable) }
        }
      }
      else -> null
    }
  }

  // An existing file, or when creatable a missing one whose parent
  // directory exists
  private fun usable(file: File, creatable: Boolean): Boolean = when {
    file.isFile -> true
    creatable && !file.exists() -> file.parentFile?.isDirectory == true
    else -> false
  }

  // The newest file the segments reach from root or any directory up to
  // six levels below it
  private fun deepNewest(walk: Walk, root: File, segs: List<Seg>): File? {
    // A trailing ** matches nothing.
    if (segs.isEmpty()) return null
    val hits = mutableListOf<File>()
    var frontier = listOf(root)
    repeat(7) { level ->
      for (dir in frontier) {
        val hit = named(walk, dir, segs) ?: continue
        if (hit.isFile && walk.allowed(hit)) hits.add(hit)
      }
      // Level 6 is the deepest one searched, so its subdirectories are never listed.
      if (level == 6) return@repeat
      frontier = frontier.flatMap { walk.dirs(it) }
      if (frontier.isEmpty()) return@repeat
    }
    return hits.maxByOrNull { it.lastModified() }
  }

  // Every file the segments can reach, the newest one winning
  private fun newestMatch(walk: Walk, root: File, segs: List<Seg>): File? {
    val hits = mutableListOf<File>()
    collect(walk, root, segs, hits)
    // Overlapping ** segments can reach the same file by several routes, so duplicates are dropped
    // by path.
    return hits.distinctBy { it.path }.maxByOrNull { it.lastModified() }
  }

  private fun collect(walk: Walk, dir: File, segs: List<Seg>, out: MutableList<File>) {
    if (segs.isEmpty()) {
      // A hit must be an existing file strictly below a base.
      if (dir.isFile && walk.allowed(dir)) out.add(dir)
      return
    }
    val rest = segs.subList(1, segs.size)
    val seg = segs[0]
    when (seg) {
      is Seg.Deep -> { // zero through six levels
        var frontier = listOf(dir)
        repeat(7) { level ->
          frontier.forEach { collect(walk, it, rest, out) }
          if (level == 6) return@repeat
          frontier = frontier.flatMap { walk.dirs(it) }
          if (frontier.isEmpty()) return@repeat
        }
      }
      Seg.Star -> walk.dirs(dir).forEach { collect(walk, it, rest, out) }
      is Seg.Glob -> {
        // Only a terminal glob looks at plain files; an inner glob considers directories only.
        val children = if (rest.isEmpty()) walk.list(dir).asList() else walk.dirs(dir)
        children.filter { seg.pattern.matches(it.name) }
          .forEach { collect(walk, it, rest, out) }
      }
      else -> {
        val next = step(walk, dir, seg) ?: return
        collect(walk, next, rest, out)
      }
    }
  }

  private fun segment(s: String): Seg? {
    val spec = NAME_FROM.find(s)
    // {nameFrom:...} is recognised before braces are rejected.
    if (spec != null) return Seg.NameFrom(spec.groupValues[1])
    // Braces would otherwise name a file that was never substituted
    if (s == "." || '{' in s || '}' in s) return null
    return when {
      s == ".." -> Seg.Up
      s == "*" -> Seg.Star
      s == "**" -> Seg.Deep
      '*' !in s && '?' !in s -> Seg.Name(s)
      else -> Seg.Glob(glob(s))
    }
  }

  private fun glob(s: String): Regex = Regex(
    buildString {
      // For example "save?.dat" becomes save.\.dat and matches "SAVE1.DAT", since the match
      // ignores case.
      for (c in s) when (c) {
        '*' -> append(".*")
        '?' -> append(".")
        else -> append(Regex.escape(c.toString()))
      }
    }, RegexOption.IGNORE_CASE,
  )
}
