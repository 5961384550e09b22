package app.jalmetra.utils

import app.jalmetra.data.GameSource
import app.jalmetra.enums.Marker
import com.caltania.container.Container
import com.caltania.core.WineRegistryEditor
import java.io.File
import timber.log.Timber

/**
 * .NET Framework 4 via the install script step the game ships.
 *
 * A rollback of the prefix is taken before the installer runs, so that a failed or abandoned install goes back to Wine Mono.
 */
internal object DotNetFrameworkStep : PreInstallStep {
    override val marker = Marker.DOTNET_FRAMEWORK_RUN
    override val keepsBootSplash = true
    override val viaShell = false

    /**
     * Free space the .NET Framework installers need.
     */
    private const val MIN_FREE_BYTES: Long = 2560L * 1024 * 1024

    /**
     * DLL overrides set to `builtin` while the installer runs and put back as they were afterwards.
     */
    private val INSTALL_OVERRIDES = listOf("fusion", "ngen.exe")

    /**
     * The CLR optimization services, disabled whenever the framework is installed. The values are compared on read, so they are only written when they differ.
     */
    private val OPTIMIZATION_SERVICES: List<String> =
        listOf("32", "64").map {
            "System\\ControlSet001\\Services\\clr_optimization_v4.0.30319_$it"
        }

    /**
     * Checked for its content rather than its presence.
     */
    private val MSCOREE =
        listOf(
            "drive_c/windows/system32/mscoree.dll",
            "drive_c/windows/syswow64/mscoree.dll",
        )

    /**
     * What gets put away before the Wine side is edited at all, so that a failed or abandoned install can be undone: files are copied, paths that do not exist yet are recorded as absent.
     */
    private val ROLLBACK_PATHS =
        listOf("system.reg", "user.reg", "userdef.reg") +
            listOf("system32", "syswow64").flatMap { dir ->
                listOf(
                    "mscoree.dll", "mscorier.dll", "dfshim.dll",
                    "netfxperf.dll", "PresentationHost.exe", "PresentationHostProxy.dll", "UIAutomationCore.dll",
                    "dxva2.dll", "evr.dll", "rgb9rast_2.dll", "aspnet_counters.dll", "msvcp110_clr0400.dll",
                    "msvcp120_clr0400.dll", "msvcr100_clr0400.dll", "msvcr110_clr0400.dll", "msvcr120_clr0400.dll",
                    "MUI/0409/mscorees.dll", "en-US/dfshim.dll.mui", "en-US/UIAutomationCore.dll.mui",
                ).map { "drive_c/windows/$dir/$it" }
            } +
            listOf(
                "drive_c/windows/Microsoft.NET",
                "drive_c/windows/assembly",
                "drive_c/windows/Installer",
                "drive_c/windows/Migration",
                "drive_c/windows/dd_SetupUtility.txt",
                "drive_c/Program Files/Microsoft.NET",
                "drive_c/Program Files (x86)/Microsoft.NET",
                "drive_c/ProgramData/Microsoft/NetFramework",
            )

    /**
     * Setup leftovers, removed after a successful install when they were absent before it.
     */
    private val SETUP_LEFTOVERS =
        listOf(
            "drive_c/windows/Installer",
            "drive_c/windows/Migration",
            "drive_c/windows/dd_SetupUtility.txt",
            "drive_c/ProgramData/Microsoft/NetFramework",
        )

    /**
     * Name prefixes of the setup logs in the user's temp folder.
     */
    private val SETUP_LOGS = listOf("dd_", "Microsoft .NET Framework 4", "ASPNETSetup_")

    /**
     * Name prefixes of the setup's `.tmp` files in the temp folder.
     */
    private val SETUP_TEMP_FILES = listOf("msi", "STO")

    /**
     * The setup's HTML temp files, for example HFI1a2b.tmp.html.
     */
    private val SETUP_HTML = Regex("""HFI[0-9a-f]+\.tmp\.html""")

    /**
     * Names of the folders the installers extract to in `drive_c`.
     */
    private val EXTRACTION_FOLDER = Regex("""[0-9a-f]{16,}""")

    /**
     * Matches the run key of a .NET Framework 4 install step (`CommonRedist\.NET\4.x`).
     */
    private val DOTNET_4_RUN_KEY = Regex("""(?i)\\CommonRedist\\\.NET\\4\.""")

    /**
     * Setup caches of the installed framework, trimmed after the install.
     */
    private val SETUP_CACHES =
        listOf("Framework", "Framework64").map {
            "drive_c/windows/Microsoft.NET/$it/v4.0.30319/SetupCache"
        }

    /**
     * An extra that is missing, or anything other than "true" in any case, counts as off.
     */
    override fun appliesTo(
        container: Container,
        gameSource: GameSource,
        gameDirPath: String,
    ): Boolean =
        gameSource == GameSource.STEAM &&
            container.getExtra("installDotNetFramework").toBoolean() &&
            !MarkerUtils.hasMarker(gameDirPath, marker)

    override fun buildCommand(
        container: Container,
        appId: String,
        gameSource: GameSource,
        gameDir: File,
        gameDirPath: String,
    ): String? {
        val wineDir = wineDir(container)
        // The marker stops the step from being offered again for this game.
        if (isInstalled(wineDir)) {
            // Already installed: nothing to run.
            MarkerUtils.addMarker(gameDirPath, marker)
            return null
        }

        val installer =
            installerStep(gameDir)
                ?: run {
                    // Logs only when addMarker returns true.
                    if (MarkerUtils.addMarker(gameDirPath, marker)) {
                        Timber.tag("DotNetFrameworkStep").i(
                            "nothing to run: no .NET Framework 4 step with its program on disk in %s",
                            gameDirPath,
                        )
                    }
                    return null
                }

        // Returns without a marker, so the step is offered again once space is freed.
        if (!hasFreeSpace(wineDir)) return null

        // Waits for the .NET Framework 4.0 installer unless its step is already marked done.
        val dotNetFx40 = DotNetFramework40Step

        // Also returns without a marker, so the step is retried after the download.
        if (!MarkerUtils.hasMarker(gameDirPath, dotNetFx40.marker) && !dotNetFx40.installer(container).isFile) {
            Timber.tag("DotNetFrameworkStep")
                .w("waiting: %s has not been downloaded", "dotNetFx40_Full_x86_x64.exe")
            return null
        }

        val command = installer.command.orEmpty()
        // The path is quoted because it can contain spaces. For example, path C:\g\ndp.exe with
        // command /q gives "C:\g\ndp.exe" /q.
        return if (command.isEmpty()) "\"${installer.path}\"" else "\"${installer.path}\" $command"
    }

    override fun beforeRun(container: Container) = prepare(container, windowsVersion = "win7")

    override fun afterRun(container: Container) {
        // Stopped first, so its stall result covers the whole installer run.
        val stalled = InstallWatchdog.stop()
        val wineDir = wineDir(container)
        val rollback = File(wineDir, ".dotnet_framework_rollback")
        val dotNetFx40 = DotNetFramework40Step

        // The 4.0 installer and the extraction folders are removed whatever the outcome, even when
        // there is no rollback.
        dotNetFx40.installer(container).delete()
        removeInstallerFolders(wineDir)

        // Without a rollback, prepare did not run or its result was already handled, so there is
        // nothing to verify or restore.
        if (!rollback.isDirectory) return

        val release = release(wineDir)
        val mscoree = MSCOREE.filter { File(wineDir, it).isNative() }

        // Success needs all three: a Release value, both mscoree.dll copies native, and no stall
        // reported by the watchdog. Anything else restores the rollback and leaves the prefix on
        // Wine Mono.
        if (stalled || release == null || mscoree.size != MSCOREE.size) {
            restoreRollback(wineDir, rollback)
            rollback.deleteRecursively()
            Timber.tag("DotNetFrameworkStep").w(
                "install failed in %s (Release %s, native mscoree %s, stalled %s), back on Wine Mono",
                container.id,
                release,
                mscoree,
                stalled,
            )
            return
        }

        // The Windows version and the install overrides as they were before the install, read from the rollback.
        val (version, restore) =
            WineRegistryEditor(File(rollback, "user.reg")).use { registry ->
                val version = registry.getStringValue("Software\\Wine", "Version")

                version to
                    INSTALL_OVERRIDES.associateWith {
                        registry.getStringValue("Software\\Wine\\DllOverrides", it)
                    }
            }

        // Points mscoree at the native CLR installed in place of Wine Mono.
        editRegistry(File(wineDir, "user.reg")) { registry ->
            registry.setStringValue("Software\\Wine\\DllOverrides", "mscoree", "native")
            registry.setDwordValue("Software\\Microsoft\\Avalon.Graphics", "DisableHWAcceleration", 1)

            // A version that was absent before is removed again.
            restore(registry, "Software\\Wine", "Version", version)

            for ((name, value) in restore) {
                restore(registry, "Software\\Wine\\DllOverrides", name, value)
            }
        }

        disableOptimizationService(wineDir)
        // Reads the rollback's absent list, so it must run before the rollback is deleted.
        removeSetupLeftovers(wineDir, rollback)
        trim(container, wineDir)

        // The rollback is deleted only after every edit and cleanup, so an interruption before
        // this line still leaves it for onLaunch or a later abandon.
        rollback.deleteRecursively()
        Timber.tag("DotNetFrameworkStep").i(
            "installed .NET Framework in %s: Release %d, mscoree native",
            container.id,
            release,
        )
    }

    /**
     * With the framework installed, stops the CLR's optimization service and forces the WPF software renderer; an unfinished install is abandoned when the disk is too full.
     */
    internal fun onLaunch(container: Container) {
        val wineDir = wineDir(container)
        if (isInstalled(wineDir)) {
            disableOptimizationService(wineDir)
            useWpfSoftwareRendering(wineDir)
        } else if (File(wineDir, ".dotnet_framework_rollback").isDirectory) {
            // An install that never reached afterRun.
            if (wineDir.usableSpace < MIN_FREE_BYTES) {
                // Restores the rollback and marks both steps done, so the install is not retried
                // on this disk.
                abandon(container, why = "not enough free space")
            }
        }
    }

    private fun disableOptimizationService(wineDir: File) {
        val registry = File(wineDir, "system.reg")
        if (!registry.isFile) return

        WineRegistryEditor(registry).use { editor ->
            for (service in OPTIMIZATION_SERVICES) {
                // A Start of 4 disables a Windows service. A service with no Start value is left
                // unregistered rather than created.
                val start = editor.getDwordValue(service, "Start")
                if (start != null && start != 4) editor.setDwordValue(service, "Start", 4)
            }
        }
    }

    /**
     * Sets `DisableHWAcceleration` in `Avalon.Graphics`, so WPF uses its software renderer.
     */
    private fun useWpfSoftwareRendering(wineDir: File) {
        editRegistry(File(wineDir, "user.reg")) { registry ->
            if (registry.getDwordValue("Software\\Microsoft\\Avalon.Graphics", "DisableHWAcceleration") != 1) {
                registry.setDwordValue("Software\\Microsoft\\Avalon.Graphics", "DisableHWAcceleration", 1)
            }
        }
    }

    /**
     * Whether a .NET Framework 4 Release value is present and `mscoree` is overridden to native.
     */
    fun isInstalled(wineDir: File): Boolean {
        // No Release value means not installed, whatever the override says.
        if (release(wineDir) == null) return false

        val user = File(wineDir, "user.reg")
        if (!user.isFile) return false

        return WineRegistryEditor(user).use {
            it.getStringValue("Software\\Wine\\DllOverrides", "mscoree")
        } == "native"
    }

    /**
     * Whether the install is enabled for the container, not marked done for the game and not already installed.
     */
    internal fun isPending(
        container: Container,
        gameDirPath: String,
    ): Boolean =
        container.getExtra("installDotNetFramework").toBoolean() &&
            !MarkerUtils.hasMarker(gameDirPath, marker) &&
            !isInstalled(wineDir(container))

    /**
     * The install script step that runs the .NET Framework 4 installer, if the game has one with its program on disk.
     */
    internal fun installerStep(gameDir: File): SteamInstallScriptRegistry.RunProcessStep? =
        SteamInstallScriptRegistry
            .runProcessSteps(gameDir, null)
            .firstOrNull { step ->
                // A missing key never matches
                val keyAtLeastFour = step.hasRunKey ?: return@firstOrNull false

                // The match is case-insensitive. `...\CommonRedist\.NET\4.8` matches, and
                // `...\CommonRedist\.NET\3.5` does not. A step with no 64-bit requirement (null)
                // is accepted; only an explicit false is skipped.
                DOTNET_4_RUN_KEY.containsMatchIn(keyAtLeastFour) &&
                    step.file?.isFile == true &&
                    step.requires64BitWindows != false &&
                    // Steps meant for Windows XP are skipped.
                    step.requirementOs.none { (key, value) ->
                        key.equals("OSType", ignoreCase = true) && value.contains("XP", ignoreCase = true)
                    }
            }

    /**
     * Whether [dir] has room for the installers; logs and returns false otherwise.
     */
    internal fun hasFreeSpace(dir: File): Boolean {
        val free = dir.usableSpace

        // 2560 × 1024 × 1024 = 2,684,354,560 bytes. A path that names no partition reports 0 and
        // so fails.
        if (free >= MIN_FREE_BYTES) return true

        // Whole MB. For example, 1,073,741,824 bytes free logs 1024 MB against 2560 MB.
        Timber.tag("DotNetFrameworkStep").w(
            "skipped: %d MB free, the .NET Framework installers need about %d MB",
            free / 1_048_576,
            MIN_FREE_BYTES / 1_048_576,
        )

        return false
    }

    /**
     * Saves the rollback and sets the prefix up for the installer.
     */
    internal fun prepare(
        container: Container,
        windowsVersion: String,
    ) {
        val wineDir = wineDir(container)
        val rollback = File(wineDir, ".dotnet_framework_rollback")

        if (!rollback.isDirectory) {
            // An existing rollback is kept: it holds the state from before the first attempt.
            saveRollback(wineDir, rollback)
        }

        // Extraction folders left by an earlier run.
        removeInstallerFolders(wineDir)

        val monoRemoved = WineMono.unregister(container, wineDir)

        // Overwrites Version and the install overrides. Their earlier values are already saved in
        // the rollback's user.reg.
        editRegistry(File(wineDir, "user.reg")) { registry ->
            registry.setStringValue("Software\\Wine", "Version", windowsVersion)

            for (name in INSTALL_OVERRIDES) {
                registry.setStringValue("Software\\Wine\\DllOverrides", name, "builtin")
            }
        }

        InstallWatchdog.start(wineDir)

        Timber.tag("DotNetFrameworkStep").i(
            "prepared %s: Wine Mono records removed %s, Windows version %s",
            container.id,
            monoRemoved,
            windowsVersion,
        )
    }

    /**
     * Gives up an unfinished install: restores the rollback and marks both .NET Framework steps as done for the game.
     */
    internal fun abandon(
        container: Container,
        why: String,
    ) {
        val wineDir = wineDir(container)
        val rollback = File(wineDir, ".dotnet_framework_rollback")
        val dotNetFx40 = DotNetFramework40Step

        dotNetFx40.installer(container).delete()
        removeInstallerFolders(wineDir)

        // With no rollback, the markers are not added either.
        if (!rollback.isDirectory) return

        restoreRollback(wineDir, rollback)
        rollback.deleteRecursively()

        // Both markers are set so that neither step is offered again for this game. If the game
        // dir cannot be found, no marker is written.
        PreInstallSteps.getGameDir(container)?.absolutePath?.let { gameDirPath ->
            MarkerUtils.addMarker(gameDirPath, dotNetFx40.marker)
            MarkerUtils.addMarker(gameDirPath, marker)
        }

        Timber.tag("DotNetFrameworkStep").w(
            "abandoned the unfinished install in %s (%s), back on Wine Mono",
            container.id,
            why,
        )
    }

    /**
     * Deletes the folders in `drive_c` that the installers extracted themselves to.
     */
    private fun removeInstallerFolders(wineDir: File) {
        // Only a directory with a hex name of at least 16 characters and a Setup.exe inside is
        // deleted. Other folders in drive_c are left alone.
        File(wineDir, "drive_c")
            .listFiles()
            .orEmpty()
            .filter { it.isDirectory && it.name.matches(EXTRACTION_FOLDER) && File(it, "Setup.exe").isFile }
            .forEach { it.deleteRecursively() }
    }

    /**
     * Deletes the setup leftovers that were absent before the install, and the setup logs and temp files in the user's temp folder.
     */
    private fun removeSetupLeftovers(
        wineDir: File,
        rollback: File,
    ) {
        // One path per line, as written by saveRollback.
        val absent = File(rollback, "absent").readLines().toSet()

        for (path in SETUP_LEFTOVERS) {
            if (path in absent) File(wineDir, path).deleteRecursively()
        }
        File(wineDir, "drive_c/users/xuser/AppData/Local/Temp")
            .listFiles()
            .orEmpty()
            .filter { file ->
                val name = file.name
                // A .tmp file counts only with an msi or STO prefix. For example, msi1A2.tmp is
                // deleted and msi1A2.log is kept.
                SETUP_LOGS.any { name.startsWith(it) } ||
                    (name.endsWith(".tmp", ignoreCase = true) && SETUP_TEMP_FILES.any { name.startsWith(it) }) ||
                    name.matches(SETUP_HTML)
            }.forEach { it.deleteRecursively() }
    }

    /**
     * The regenerable payload worth trimming, if present: NGEN images and setup caches.
     */
    internal fun trimPaths(wine: File): List<File> {
        val assembly = File(wine, "drive_c/windows/assembly")

        val nativeImages =
            assembly
                .listFiles()
                .orEmpty()
                .filter {
                    // The NGEN image folders, such as NativeImages_v4.0.30319_32.
                    it.isDirectory && it.name.startsWith("NativeImages_", ignoreCase = true)
                }

        val setupCaches = SETUP_CACHES.map(wine::resolve).filter(File::isDirectory)

        return nativeImages + setupCaches
    }

    /**
     * Deletes the regenerable payload and logs what could and could not be removed.
     */
    private fun trim(
        container: Container,
        wineDir: File,
    ) {
        // A trim failure is only logged, so afterRun still deletes the rollback and logs the
        // install.
        runCatching {
            // Split by what deleteRecursively reports. A path in kept may be partly deleted.
            val (gone, kept) = trimPaths(wineDir).partition { it.deleteRecursively() }

            Timber.tag("DotNetFrameworkStep").i(
                "trimmed %s: removed %s, could not remove %s",
                container.id,
                gone.map { it.relativeTo(wineDir).path },
                kept.map { it.relativeTo(wineDir).path },
            )
        }.onFailure {
            Timber.tag("DotNetFrameworkStep")
                .w(it, "trim failed in %s, the framework stays as installed", container.id)
        }
    }

    /**
     * Whether both copies of `mscoree.dll` are native rather than Wine Mono's.
     */
    internal fun nativeMscoreeInPlace(container: Container): Boolean {
        val wineDir = wineDir(container)
        // A missing file counts as not native, so both copies must exist.
        return MSCOREE.all { File(wineDir, it).isNative() }
    }

    /**
     * Sets the `mscoree` override to native.
     */
    internal fun setMscoreeNative(container: Container) {
        editRegistry(File(wineDir(container), "user.reg")) {
            it.setStringValue("Software\\Wine\\DllOverrides", "mscoree", "native")
        }
    }

    internal fun wineDir(container: Container): File = File(container.rootDir, ".wine")

    /**
     * Puts a value back as it was: a value that was absent is removed.
     */
    private fun restore(
        registry: WineRegistryEditor,
        key: String,
        name: String,
        value: String?,
    ) {
        if (value == null) registry.removeValue(key, name) else registry.setStringValue(key, name, value)
    }

    /**
     * The installed .NET Framework 4 Release value, from the native key or else the WoW64 one.
     */
    private fun release(wineDir: File): Int? {
        val system = File(wineDir, "system.reg")

        if (!system.isFile) return null

        // The native key is checked first, then the WoW64 one.
        return WineRegistryEditor(system).use {
            it.getDwordValue("Software\\Microsoft\\NET Framework Setup\\NDP\\v4\\Full", "Release")
                ?: it.getDwordValue("Software\\Wow6432Node\\Microsoft\\NET Framework Setup\\NDP\\v4\\Full", "Release")
        }
    }

    /**
     * A Wine Mono stub carries the `WINE_MONO_OVERRIDES` marker.
     */
    private fun File.isNative() = isFile && !readBytes().toString(Charsets.ISO_8859_1).contains("WINE_MONO_OVERRIDES")

    private fun editRegistry(
        file: File,
        edit: (WineRegistryEditor) -> Unit,
    ) = WineRegistryEditor(file).use {
        // Lets the setters create missing keys. Plain reads elsewhere open the editor without
        // this.
        it.setCreateKeyIfNotExist(true)
        edit(it)
    }

    /**
     * Copies the files the install may change and lists the paths that do not exist yet in `absent`.
     *
     * The directory is built under a temporary name and renamed only once it is complete.
     */
    private fun saveRollback(
        wineDir: File,
        rollback: File,
    ) {
        val building = File(wineDir, ".dotnet_framework_rollback.tmp")
        // Clears a partial copy left by an interrupted save. Nothing is copied onto stale files,
        // and copyTo without overwrite would fail on them.
        building.deleteRecursively()
        building.mkdirs()

        val absent = mutableListOf<String>()

        for (relative in ROLLBACK_PATHS) {
            val source = File(wineDir, relative)
            when {
                // Paths that do not exist are recorded as absent, and existing files are copied.
                // An existing directory is neither copied nor recorded, so a restore leaves it as
                // it is.
                !source.exists() -> absent += relative
                source.isFile -> source.copyTo(File(building, relative))
            }
        }

        File(building, "absent").writeText(absent.joinToString("\n"))
        // The rename makes the rollback appear only when complete, so the isDirectory checks
        // elsewhere never see half a rollback.
        building.renameTo(rollback)
    }

    private fun restoreRollback(
        wineDir: File,
        rollback: File,
    ) {
        // Paths recorded as absent are deleted outright, removing anything the installer created
        // there. Blank lines are skipped.
        File(rollback, "absent").readLines().filter(String::isNotBlank).forEach {
            File(wineDir, it).deleteRecursively()
        }

        for (relative in ROLLBACK_PATHS) {
            val source = File(rollback, relative)
            // Only files are put back, overwriting what the installer changed.
            if (source.isFile) source.copyTo(File(wineDir, relative), overwrite = true)
        }
    }
}
