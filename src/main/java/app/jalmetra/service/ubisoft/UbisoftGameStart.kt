package app.jalmetra.service.ubisoft

/**
 * A launch command: an executable, its working directory and an argument
 * string. These are concrete values, resolved from the configuration and the
 * registry, never a shell command.
 */
class UbisoftGameStart(
    val executable: String,
    val workingDirectory: String?,
    val arguments: String,
) {

    /**
     * Registry value writes a configuration prescribes before launch. The root
     * placeholder is replaced with the actual install directory.
     */
    class RegistryWrite(
        val hive: String,
        val key: String,
        val name: String,
        val text: String?,
        val number: Long?,
    )

    companion object {
        /**
         * Builds the launch command for [config]. A register pointing at the
         * launcher's install record (`...\Ubisoft\Launcher\Installs\N\InstallDir`)
         * is treated as the install's own directory.
         *
         * @return null when the configuration does not describe a launch.
         */
        fun resolve(
            config: UbisoftProductConfig,
            registry: List<UbisoftManifest.RegistryValue>,
            variant: String?,
            fallbackAppId: String?,
        ): UbisoftGameStart? {
            // Only the first executable is launched.
            val executable = config.executables.firstOrNull() ?: return null
            val executablePath = locate(executable.path, registry, variant) ?: return null
            // A launcher-install register with no append resolves to an empty path, which is not a
            // launch.
            if (executablePath.isEmpty()) return null

            val argumentsFromRegistry = executable.argumentsRegister?.let {
                value(registry, it, variant)
            }
            // Registry arguments come first; each part is trimmed and blanks are dropped. For
            // example " -a " and "-b" give "-a -b".
            val arguments = listOf(argumentsFromRegistry.orEmpty(), executable.arguments)
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .joinToString(" ")

            // The configured id wins; a blank fallback counts as none.
            val appId = config.appId ?: fallbackAppId?.takeIf { it.isNotBlank() }
            if (appId == null && ID_SYNTAX.containsMatchIn(arguments)) {
                // Launching with the placeholder left in would hand the game a
                // `{AppId}` where it expects an id.
                throw UbisoftUnsupportedException(
                    "the launch arguments need the game's application id, and Ubisoft sent none. " +
                        "Refresh the library and try again",
                )
            }
            val workingDirectory = executable.workingDirectory?.let { locate(it, registry, variant) }
            // The lambda inserts appId literally, so a '$' or '\' in it is not read as a group
            // reference.
            val filled = if (appId != null) arguments.replace(ID_SYNTAX) { appId } else arguments
            return UbisoftGameStart(executablePath, workingDirectory, filled)
        }

        /** Matches the `{AppId}` placeholder in a launch parameter. `IGNORE_CASE` already folds the letter case. */
        private val ID_SYNTAX = Regex("""\{appid\}""", RegexOption.IGNORE_CASE)

        /** A launcher install record (`\Ubisoft\Launcher\Installs\N\InstallDir`). */
        private val LAUNCHER_INSTALL =
            Regex("""\\Ubisoft\\Launcher\\Installs\\\d+\\InstallDir$""", RegexOption.IGNORE_CASE)

        private fun locate(
            location: UbisoftProductConfig.Location,
            registry: List<UbisoftManifest.RegistryValue>,
            variant: String?,
        ): String? {
            // A relative path takes precedence over any register.
            var base = location.relative ?: when {
                // A launcher install record stands for the install directory itself.
                location.register?.let { LAUNCHER_INSTALL.containsMatchIn(it) } == true -> ""
                location.register != null -> {
                    val installed = value(registry, location.register, variant) ?: return null
                    when {
                        // The rest after $INSTALL_DIR is kept as a path under the install.
                        installed.startsWith("\$INSTALL_DIR") -> installed.removePrefix("\$INSTALL_DIR")
                        looksAbsolute(installed) -> return null
                        else -> installed
                    }
                }
                else -> return null
            }
            var combined = "$base${location.append.orEmpty()}"
            // For example "\bin" plus "\game.exe" becomes "bin/game.exe".
            combined = combined.replace('\\', '/').trim('/')
            // Rejecting ".." segments keeps the result under the install directory.
            if (combined.split('/').any { it == ".." }) return null
            if (looksAbsolute(combined)) return null
            return combined
        }

        /**
         * Only the drive-letter form such as "C:..." counts as absolute.
         */
        private fun looksAbsolute(path: String): Boolean = path.length >= 2 && path[1] == ':'

        private fun value(
            registry: List<UbisoftManifest.RegistryValue>,
            name: String,
            variant: String?,
        ): String? {
            // The first key matching case-insensitively wins.
            val entry = registry.firstOrNull { it.key.equals(name, ignoreCase = true) } ?: return null
            // A text value takes precedence; a number is returned as decimal text.
            return (pick(entry.strings, variant) as String?)
                ?: (pick(entry.numbers, variant) as Long?)?.toString()
        }

        private fun pick(map: Map<String, *>, variant: String?): Any? {
            if (variant != null) {
                map.entries.firstOrNull { it.key.equals(variant, ignoreCase = true) }?.value?.let { return it }
            }
            // Without a variant match, the entry keyed by the empty string is used, then any first
            // value; an empty map yields null.
            return map[""] ?: map.values.firstOrNull()
        }

        /**
         * Registry writes to apply before the game starts, in the order the
         * registry lists them. The root placeholder is filled in with
         * [gameRoot] so the game's install-path lookups resolve.
         */
        fun registryWrites(
            registry: List<UbisoftManifest.RegistryValue>,
            variant: String?,
            gameRoot: String,
        ): List<RegistryWrite> {
            // Trailing separators are dropped so fillRoot does not double them.
            val root = gameRoot.trimEnd('\\', '/')
            val writes = mutableListOf<RegistryWrite>()
            for (entry in registry) {
                val local = entry.key.startsWith("HKEY_LOCAL_MACHINE\\", ignoreCase = true)
                val hive = when {
                    local -> "HKLM"
                    entry.key.startsWith("HKEY_CURRENT_USER\\", ignoreCase = true) -> "HKCU"
                    else -> null
                } ?: continue
                // "HKEY_CURRENT_USER\SOFTWARE\Vendor\Game\Path" gives key "SOFTWARE\Vendor\Game"
                // and name "Path".
                val path = entry.key.substringAfter('\\')
                val key = path.substringBeforeLast('\\', "")
                val name = path.substringAfterLast('\\')
                // A value directly under the hive, with no subkey, is skipped.
                if (key.isEmpty()) continue
                val text = pick(entry.strings, variant) as String?
                val number = if (text == null) pick(entry.numbers, variant) as Long? else null
                if (text == null && number == null) continue
                writes.add(
                    RegistryWrite(
                        hive = hive,
                        key = key,
                        name = name,
                        text = text?.let { fillRoot(it, root) },
                        number = number,
                    ),
                )
            }
            return writes
        }

        private fun fillRoot(value: String, root: String): String {
            if (!value.startsWith("\$INSTALL_DIR")) return value
            val rest = value.removePrefix("\$INSTALL_DIR")
            // Root "C:\Games\X" turns a bare $INSTALL_DIR into "C:\Games\X\" and
            // "$INSTALL_DIR\bin" into "C:\Games\X\bin".
            return if (rest.isEmpty()) "$root\\" else root + rest
        }
    }
}
