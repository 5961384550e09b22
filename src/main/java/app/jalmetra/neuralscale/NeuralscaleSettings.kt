package app.jalmetra.neuralscale

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import app.jalmetra.powercontrol.metrics.ThermalHeadroom
import com.caltania.container.Container
import com.caltania.core.AppUtils
import com.caltania.core.WineRegistryEditor
import com.caltania.core.envvars.EnvVars
import org.json.JSONObject
import java.io.File
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * NeuralScale is JalmeTra's FSR 4 upscaler. This reads the per-container
 * NeuralScale extras, stages the bridge DLLs and NGX registry keys into the
 * Wine prefix, adds the Vulkan layer and its variables to the container's env
 * and writes the control file the layer reads.
 */
object NeuralscaleSettings {

    /** Legacy backend ids mapped to their current ids. */
    private val LEGACY = mapOf(
        "gpu" to "fsr4_1_full_gpu",
        "gpu_lite" to "fsr4_1_lite_gpu",
        "gpu_full" to "fsr4_1_full_gpu",
        "" to "",
        "xess3_gpu" to "fsr4_1_lite_gpu"
    )

    /** Backend ids that run on the NPU (HTP); the rest run on the GPU. */
    private val NPU_BACKENDS = setOf("", "", "")

    /** Upscaler API families, each with the detected API names that reveal it. */
    private val API_FAMILIES: List<Pair<String, Set<String>>> = listOf(
        "" to setOf("NVIDIA_DLSS", "NVIDIA_DLSS_FrameGen"),
        "" to setOf("Intel_XeSS"),
        "" to setOf("", "", "", "", "", "")
    )

    /** Upscaler API families found in the game, read from the container's
     * file_detection.json and cached per container by the file's modification
     * time. Null when the file is missing or cannot be read. */
    @JvmStatic
    fun gameApis(container: Container?): List<String>? {
        val root = container?.rootDir ?: return null
        val f = File(root, "file_detection.json")
        if (!f.isFile) return null
        val stamp = f.lastModified()
        val key = root.absolutePath
        apisCache[key]?.let { (cachedStamp, cached) -> if (cachedStamp == stamp) return cached }
        val detected = runCatching {
            val out = mutableListOf<String>()
            val apis = JSONObject(f.readText()).optJSONArray("") ?: return@runCatching emptySet<String>()
            for (i in 0 until apis.length()) {
                apis.optString(i).takeIf { it.isNotEmpty() }?.let(out::add)
            }
            out.toSet()
        }.getOrNull() ?: return null
        val families = API_FAMILIES.filter { (_, names) -> names.any { it in detected } }.map { it.first }
        apisCache[key] = stamp to families
        return families
    }

    /** Comma-separated API families; empty when no data is available, "-" when none were found. */
    @JvmStatic
    fun gameApisCsv(c: Container?): String =
        gameApis(c)?.let { if (it.isEmpty()) "-" else it.joinToString(",") }.orEmpty()

    @JvmStatic
    fun gameCanUpscale(csv: String): Boolean? = when (csv) {
        "" -> null   // no data: don't gate
        "-" -> false // no upscaler API found in the game
        else -> true // an upscaler API family is present
    }

    /** Every backend id a container may select. */
    private val ALL_BACKENDS: Set<String> = setOf(
        "", "", "",
        "", "",
        "", "", "", ""
    )

    /** Backend served when the selected one is not usable on this device. */
    private const val STABLE = "fsr4_1_lite_gpu"

    /** Layer name in the manifest and in VK_INSTANCE_LAYERS. */
    private const val LAYER_NAME = "VK_LAYER_GAMESCOPE_npu"

    /** Backends served only at a 1920x1080 screen size. */
    private val FSR4_BACKENDS: Set<String> = setOf(
        "", "", "",
        "", ""
    )

    /** Shader files under neuralscale/ the SGSR2 backend needs. */
    private val SGSR2_SHADERS = listOf("", "", "")

    /** NGX registry signature value and the bytes that turn it on. */
    private val NGX_SIG_OVERRIDE = ""
    private val NGX_SIG_ON = byteArrayOf(0x01)
    private val NGX_KEY_BASES = listOf(
        "Software\\NVIDIA Corporation\\Global",
        "System\\ControlSet001\\Services\\nvlddmkm"
    )

    /** Control-set link key removed before the NGX keys are edited. */
    private val NGX_LINK_PATH = "System\\CurrentControlSet\\Services\\nvlddmkm"

    // Per-container file_detection.json results, keyed by the file's lastModified so a
    // re-detected game is re-read.
    private val apisCache = ConcurrentHashMap<String, Pair<Long, List<String>>>()

    // Bridge DLL names staged from neuralscale/ and overridden in WINEDLLOVERRIDES.
    private val XESS_FSR_BRIDGES = listOf(
        "amd_fidelityfx_vk", "amd_fidelityfx_dx12",
        "amd_fidelityfx_upscaler_dx12", "amd_fidelityfx_upscaler_vk", "amd_fidelityfx_loader_dx12",
        "", "", "libxess"
    )
    private val NGX_CORE_BRIDGES = listOf("", "")
    private val NGX_PLUGIN_ALIASES = listOf("")

    // Staged and overridden only while the GPU spoof asks for them.
    private val NVIDIA_SPOOF_DLLS = listOf("nvapi64")
    private val BRIDGES = XESS_FSR_BRIDGES + NGX_CORE_BRIDGES + NVIDIA_SPOOF_DLLS
    private val BRIDGES_ONLY_UNDER_SPOOF = NVIDIA_SPOOF_DLLS.toSet()
    private val NATIVE_FIRST = setOf("", "", "")

    // Removed from existing overrides but never added.
    private val NEVER_OVERRIDDEN = (NGX_PLUGIN_ALIASES + listOf("", "")).toSet()
    private val SPOOF_DLL_FILES = NVIDIA_SPOOF_DLLS.map { it + "" }.toSet()

    /** The layer library from the payload, or null when it is missing. */
    @JvmStatic
    fun layer(filesDir: File): File? =
        File(File(filesDir, "neuralscale"), "layer/libVkLayer_gamescope_npu.so").takeIf { it.isFile }

    /** NPU runtime files present under neuralscale/. */
    @JvmStatic
    fun npuReady(filesDir: File): Boolean {
        val ns = File(filesDir, "neuralscale")
        return File(ns, "").isFile &&
            File(ns, "adsp").let {
                File(it, "").isFile || File(it, "").isFile
            }
    }

    /** Full NPU graphs need the 1080p feature pack. */
    @JvmStatic
    fun fullNpuPackReady(filesDir: File): Boolean =
        File(File(File(filesDir, "neuralscale"), "1080"), "performance/pass-01-npu.spv").isFile

    /** Whether NeuralScale runs: a bionic container, a selected backend, a game not known
     * to lack an upscaler API, and a backend that can be served at this screen size. */
    @JvmStatic
    fun enabledFor(containerVariantBionic: Boolean, backend: String, gameApisCsv: String, screenSize: String?): Boolean =
        containerVariantBionic &&
            backend != "off" &&
            gameCanUpscale(gameApisCsv) != false &&
            serveBackendFor(backend, screenSize) != "off"

    /** The backend to serve at the given screen size. */
    @JvmStatic
    fun serveBackendFor(backend: String, screenSize: String?): String = when {
        backend == "off" -> "off"
        !backendFits(backend, screenSize) -> ""
        else -> backend
    }

    /** FSR4 backends fit only at the supported resolution; all others always fit. */
    @JvmStatic
    fun backendFits(backend: String, screenSize: String?): Boolean =
        backend !in FSR4_BACKENDS || resolutionOk(screenSize)

    /** True only for a 1920x1080 screen size. */
    @JvmStatic
    fun resolutionOk(screenSize: String?): Boolean {
        val wh = AppUtils.parseScreenSize(screenSize) ?: return false
        return wh[0] == 1920 && wh[1] == 1080
    }

    /** Whether a backend id runs on the NPU. */
    @JvmStatic
    fun isNpu(backend: String): Boolean = backend in NPU_BACKENDS

    /** The container's selected backend; legacy ids are mapped, unknown ones give "off". */
    @JvmStatic
    fun backend(c: Container?): String {
        val raw = c?.getExtra("neuralscaleBackend", "") ?: ""
        LEGACY[raw]?.let { return it }
        return if (raw in ALL_BACKENDS) raw else "off"
    }

    /** Backend id for the env and the control file; empty when off. */
    private fun backendIdFor(backend: String): String =
        if (backend == "off") "" else backend

    @JvmStatic
    fun sync(c: Container?): Boolean = c?.getExtra("neuralscaleSync", "") == "sync"

    /** Sharpness 0-100; 55 when unset or invalid. */
    @JvmStatic
    fun sharpness(c: Container?): Int =
        c?.getExtra("neuralscaleSharpness", "")?.toIntOrNull()?.coerceIn(0, 100) ?: 55

    /** GPU spoof mode; unknown values give "off". */
    @JvmStatic
    fun spoof(c: Container?): String {
        val v = c?.getExtra("neuralscaleSpoof", "") ?: ""
        return if (v == "" || v == "") v else "off"
    }

    /** Power profile; unknown values give "turbo". */
    @JvmStatic
    fun power(c: Container?): String = when (c?.getExtra("neuralscalePower", "") ?: "") {
        "balanced" -> "balanced"
        "" -> ""
        "burst" -> "burst"
        else -> "turbo"
    }

    @JvmStatic
    fun ultraPerf(c: Container?): Boolean = c?.getExtra("neuralscaleUltraPerf", "") == "1"

    @JvmStatic
    fun antiThrottle(c: Container?): Boolean = c?.getExtra("neuralscaleAntiThrottle", "") == "1"

    /**
     * The frame cap from the container's FPS limiter settings, or 0 for no cap.
     */
    @JvmStatic
    fun fpsLimit(c: Container?): Int {
        if (c == null) return 0
        val enabled = c.getExtra("fpsLimiterEnabled", "") ?: ""
        // Only an explicit "0" or "false" turns the limiter off.
        if (enabled == "0" || enabled.equals("false", ignoreCase = true)) return 0
        return c.getExtra("fpsLimiterTarget", "").trim().toIntOrNull()?.takeIf { it > 0 } ?: 0
    }

    /** Video memory size in MB from the prefix's Direct3D registry key; 0 when unset. */
    @JvmStatic
    fun vramMb(c: Container?): Int {
        if (c == null) return 0
        val reg = File(c.rootDir, ".wine/user.reg")
        if (!reg.isFile) return 0
        return runCatching {
            WineRegistryEditor(reg).use { editor ->
                editor.getStringValue("Software\\Wine\\Direct3D", "VideoMemorySize", "")
            }
        }.getOrNull()?.trim()?.toIntOrNull()?.takeIf { it > 0 } ?: 0
    }

    /** Writes the Vulkan layer manifest next to the layer library; null when the layer
     * is missing or the manifest cannot be written. */
    @JvmStatic
    fun writeManifest(filesDir: File): File? {
        val lib = layer(filesDir) ?: return null
        val manifest = File(File(filesDir, "neuralscale"), "layer/VK_LAYER_GAMESCOPE_npu.json")
        val json = """
            {
              "file_format_version": "1.0.0",
              "layer": {
                "name": "VK_LAYER_GAMESCOPE_npu",
                "type": "GLOBAL",
                "library_path": "${lib.absolutePath}",
                "api_version": "1.3.275",
                "implementation_version": "1",
                "description": "JalmeTra FSR 4 upscaler layer",
                "disable_environment": {
                  "GN_FSR4_DISABLE_LAYER": "1"
                }
              }
            }
        """.trimIndent()
        return runCatching {
            manifest.parentFile?.mkdirs()
            manifest.writeText(json)
            manifest
        }.getOrNull()
    }

    /**
     * The backend actually served, as written to the env and the control file.
     * Off for a game known to have no upscaler API; otherwise the pick at this
     * screen size, demoted to the Lite GPU backend when it is not usable here.
     */
    @JvmStatic
    fun effectiveBackend(c: Container?, filesDir: File): String {
        val pick = backend(c)
        if (pick != "off" &&
            gameCanUpscale(gameApisCsv(c)) == false
        ) return "off"
        if (pick == "off" || pick == "auto") return pick
        val served = serveBackendFor(pick, c?.screenSize)
        // Demote to the one usable accelerator: FSR 4.1 Lite GPU.
        return if (!usable(served, filesDir)) STABLE else served
    }

    /**
     * Can this device run [backend]?
     */
    @JvmStatic
    fun usable(backend: String, filesDir: File): Boolean = when (backend) {
        "auto" -> true
        "" -> npuReady(filesDir) && fullNpuPackReady(filesDir)
        "" -> npuReady(filesDir)
        "fsr4_1_full_gpu" -> false
        "" -> sgsr2Ready(filesDir)
        "" -> npuReady(filesDir)
        else -> true
    }

    private fun sgsr2Ready(filesDir: File): Boolean =
        File(filesDir, "neuralscale").let { ns -> SGSR2_SHADERS.all { File(ns, it).isFile } }

    /**
     * Should the setup screen offer [backend]? Off is always offered; nothing else is
     * offered for a game known to have no upscaler API or at an unsupported resolution.
     */
    @JvmStatic
    fun offered(backend: String, filesDir: File, gameApisCsv: String, screenSize: String?): Boolean {
        if (backend == "off") return true
        if (gameCanUpscale(gameApisCsv) == false) return false
        if (!backendFits(backend, screenSize)) return false
        if (backend == "auto") return true
        return when (backend) {
            "fsr4_1_full_gpu" -> false
            "fsr4_1_lite_gpu" -> true
            "fsr4_1_full_npu" -> fullNpuPackReady(filesDir)
            "fsr3_gpu" -> true
            "fsr4_0_npu" -> false
            "sgsr2_gpu" -> true
            else -> npuReady(filesDir)
        }
    }

    @JvmStatic
    fun enabled(c: Container?): Boolean =
        c?.let { enabledFor(it.containerVariant.equals("bionic", true), backend(it), gameApisCsv(it), it.screenSize) } == true

    /**
     * Called for every game launch. Reconciles the NGX registry keys and bridge DLLs,
     * then, when NeuralScale is enabled and a backend is served, adds the Vulkan layer,
     * the DLL overrides, the NeuralScale variables and the spoof settings to [envVars]
     * and writes the control file. [nativeLibDir] is added to the library paths.
     */
    @JvmStatic
    fun apply(c: Container?, filesDir: File, envVars: EnvVars, nativeLibDir: String?, ctx: Context?) {
        if (c == null) return
        reconcileNgx(c, filesDir)
        if (!enabled(c)) return
        val ns = File(filesDir, "neuralscale")
        val served = effectiveBackend(c, filesDir)
        if (served == "off") {
            Log.i("NeuralscaleSettings", "no upscaler call in this game; NeuralScale stays off")
            return
        }

        val layerManifest = writeManifest(filesDir)
        if (layerManifest == null) {
            Log.w("NeuralscaleSettings", "layer missing from the payload; NeuralScale stays off")
            return
        }

        layerManifest.parent?.let { appendEnv(envVars, "VK_LAYER_PATH", it, ':') }
        val instanceLayers = envVars.get("VK_INSTANCE_LAYERS")
        if (instanceLayers.split(*charArrayOf()).none { it == LAYER_NAME }) {
            val updated = if (instanceLayers.isEmpty()) LAYER_NAME else "$LAYER_NAME:$instanceLayers"
            envVars.put("VK_INSTANCE_LAYERS", updated)
        }

        val aimDirs = File(ns, "")
        if (aimDirs.isDirectory) {
            appendEnv(envVars, "WINEDLLPATH", aimDirs.path, ':')
        }
        envVars.put("WINEDLLOVERRIDES", mergeOverrides(envVars.get("WINEDLLOVERRIDES"), BRIDGES, spoof(c)))
        if (!nativeLibDir.isNullOrEmpty()) {
            appendEnv(envVars, "LD_LIBRARY_PATH", nativeLibDir, ':')
            envVars.put("GN_FSR4_NATIVELIB_DIR", nativeLibDir)
        }
        envVars.put("", ns.path)
        envVars.put("", ns.path)
        envVars.put("", backendIdFor(served))
        envVars.put("", backendIdFor(served))
        envVars.put("", if (sync(c)) "1" else "0")
        envVars.put("GN_FSR4_SHARPNESS", String.format(Locale.ENGLISH, "", sharpness(c) / 100f))
        envVars.put("", power(c))
        envVars.put("", if (ultraPerf(c)) "ultraperf" else "auto")
        envVars.put("GN_FSR4_FPS_LIMIT", fpsLimit(c).toString())
        envVars.put("GN_FSR4_ANTI_THROTTLE", if (antiThrottle(c)) "1" else "0")
        envVars.put("", File(ns, "").path)
        // The layer writes its status snapshot here; see readStatus().
        envVars.put("GN_FSR4_STATUS_FILE", File(ns, "status").path)

        if (npuReady(filesDir)) {
            envVars.put(
                "ADSP_LIBRARY_PATH",
                File(ns, "adsp").path + ";/vendor/dsp/cdsp;/vendor/lib/rfsa/adsp;/system/lib/rfsa/adsp" +
                    (if (!nativeLibDir.isNullOrEmpty()) ";$nativeLibDir" else "")
            )
        }
        applyVram(c, envVars)
        applySpoof(c, envVars)

        writeControl(c, filesDir, ctx)
    }

    /**
     * Stage the NGX registry keys and bridge DLLs while enabled; otherwise remove
     * them when leftovers are found.
     */
    private fun reconcileNgx(c: Container, filesDir: File) {
        if (enabled(c)) {
            applyNgxRegistry(c)
            stageBridges(c, filesDir, spoof(c) == "")
        } else if (hasNgxLeftovers(c, filesDir)) {
            removeNgxRegistry(c)
            unstageBridges(c, filesDir)
        }
    }

    /** Whether any staged bridge DLL still sits in the prefix's system32. */
    private fun hasNgxLeftovers(c: Container, filesDir: File): Boolean {
        val src = File(File(filesDir, "neuralscale"), "")
        val sys32 = File(c.rootDir, ".wine/drive_c/windows/system32")
        if (!src.isDirectory || !sys32.isDirectory) return false
        for (name in src.list() ?: emptyArray<String>()) {
            val staged = File(src, name)
            val deployed = File(sys32, name)
            if (staged.isFile && deployed.isFile && deployed.length() == staged.length()) return true
        }
        return false
    }

    /**
     * Copies the bridge DLLs into the prefix's system32, backing up a differing
     * original once. Spoof DLLs are instead restored from their backup or removed
     * unless [withSpoofDlls]. Returns the number of DLLs copied.
     */
    @JvmStatic
    fun stageBridges(container: Container?, filesDir: File, withSpoofDlls: Boolean): Int {
        val root = container?.rootDir ?: return 0
        val src = File(File(filesDir, "neuralscale"), "")
        val sys32 = File(root, ".wine/drive_c/windows/system32")
        if (!src.isDirectory || !sys32.isDirectory) return 0
        var staged = 0
        for (name in src.list() ?: emptyArray<String>()) {
            val from = File(src, name)
            if (!from.isFile) continue
            val to = File(sys32, name)
            if (name in SPOOF_DLL_FILES && !withSpoofDlls) {
                if (to.isFile && sameBytes(to, from)) {
                    val backup = File(sys32, name + "")
                    if (backup.isFile) {
                        if (runCatching { backup.copyTo(to, true) }.isSuccess) backup.delete()
                    } else {
                        to.delete()
                    }
                }
            } else {
                if (to.isFile && !sameBytes(to, from) && !File(sys32, name + "").exists()) {
                    runCatching { to.copyTo(File(sys32, name + ""), false) }
                }
                if (runCatching { from.copyTo(to, true) }.isSuccess) staged++
            }
        }
        return staged
    }

    /**
     * Removes the staged bridge DLLs from the prefix's system32, restoring a backed-up
     * original where there is one. Returns the number of DLLs removed or restored.
     */
    @JvmStatic
    fun unstageBridges(container: Container?, filesDir: File): Int {
        val root = container?.rootDir ?: return 0
        val src = File(File(filesDir, "neuralscale"), "")
        val sys32 = File(root, ".wine/drive_c/windows/system32")
        if (!src.isDirectory || !sys32.isDirectory) return 0
        var removed = 0
        for (name in src.list() ?: emptyArray<String>()) {
            val from = File(src, name)
            val to = File(sys32, name)
            if (from.isFile && to.isFile && sameBytes(to, from)) {
                val backup = File(sys32, name + "")
                if (backup.isFile && runCatching { backup.copyTo(to, true) }.isSuccess) {
                    backup.delete()
                } else if (!to.delete()) {
                    continue
                }
                removed++
            }
        }
        return removed
    }

    /** Writes the NGX registry keys into the prefix's system.reg. */
    @JvmStatic
    fun applyNgxRegistry(c: Container?): Boolean {
        if (c == null) return false
        val root = c.rootDir ?: return false
        val wine = File(root, ".wine")
        val systemReg = File(wine, "system.reg")
        if (!systemReg.isFile) return false
        File(wine, "drive_c/ProgramData/NVIDIA/NGX/models").mkdirs()
        return runCatching {
            WineRegistryEditor(systemReg).use { editor ->
                editor.setCreateKeyIfNotExist(true)
                healControlSetLink(editor)
                for (base in NGX_KEY_BASES) {
                    editor.setHexValue(base, NGX_SIG_OVERRIDE, NGX_SIG_ON)
                    editor.setStringValue(base + "", "FullPath", "C:\\windows\\system32")
                    editor.setStringValue(base + "", "", "C:\\windows\\system32")
                    editor.setDwordValue(base + "", "Enable", 1)
                }
                editor.setDwordValue("System\\ControlSet001\\Services\\nvlddmkm", "Start", 4)
            }
            true
        }.getOrDefault(false)
    }

    /** Removes the CurrentControlSet nvlddmkm key. */
    private fun healControlSetLink(editor: WineRegistryEditor) {
        editor.removeKey(NGX_LINK_PATH, true)
    }

    /** Whether both files exist with identical contents. */
    private fun sameBytes(a: File, b: File): Boolean =
        a.isFile && b.isFile && a.length() == b.length() &&
            runCatching { a.readBytes().contentEquals(b.readBytes()) }.getOrDefault(false)

    /** Removes the NGX registry values when system.reg still carries them. */
    @JvmStatic
    fun removeNgxRegistry(c: Container?): Boolean {
        if (c == null) return false
        val root = c.rootDir ?: return false
        val wine = File(root, ".wine")
        val systemReg = File(wine, "system.reg")
        if (!systemReg.isFile) return false
        val hasRetainedKeys = runCatching {
            val text = systemReg.readText()
            text.contains(NGX_SIG_OVERRIDE) ||
                // .reg files escape each backslash in key names
                text.contains("\\\\CurrentControlSet\\\\Services\\\\nvlddmkm")
        }.getOrDefault(false)
        if (!hasRetainedKeys) return false
        return runCatching {
            WineRegistryEditor(systemReg).use { editor ->
                healControlSetLink(editor)
                for (base in NGX_KEY_BASES) {
                    editor.removeValue(base, NGX_SIG_OVERRIDE)
                    editor.removeValue(base + "", "")
                    editor.removeValue(base + "", "Enable")
                }
                editor.removeValue("System\\ControlSet001\\Services\\nvlddmkm", "Start")
            }
            true
        }.getOrDefault(false)
    }

    private fun applyVram(c: Container?, e: EnvVars) {
        val mb = vramMb(c)
        if (mb > 0) {
            e.put("", mb.toString())
            e.put("GN_FSR4_VRAM_OVERRIDE", "1")
            e.put("WRAPPER_VMEM_MAX_SIZE", mb.toString())
        } else {
            e.put("GN_FSR4_VRAM_OVERRIDE", "0")
        }
    }

    private fun applySpoof(c: Container?, e: EnvVars) {
        val mode = spoof(c)
        val mem = vramMb(c)
        // Report the configured video memory through DXVK as well.
        val memDx = if (mem > 0) "; dxgi.maxDeviceMemory = $mem" else ""
        when (mode) {
            "" -> {
                e.put("GN_FSR4_GPU_SPOOF", "")
                e.put("", "0")
                e.put("WRAPPER_DEVICE_NAME", "")
                e.put("WRAPPER_VENDOR_ID", "4098") // 0x1002
                e.put("WRAPPER_DEVICE_ID", "30032") // 0x7550
                e.put("VKD3D_SHADER_MODEL", "6_8")
                appendDxvkConfig(e, "dxgi.customVendorId = 1002; dxgi.customDeviceId = 7550; dxgi.customDeviceDesc = \"AMD Radeon RX 9070 XT\"" + memDx)
            }
            "" -> {
                e.put("GN_FSR4_GPU_SPOOF", "")
                e.put("", "1")
                e.put("PROTON_ENABLE_NVAPI", "1")
                e.put("PROTON_FORCE_NVAPI", "1")
                e.put("DXVK_ENABLE_NVAPI", "1")
                e.put("WINE_HIDE_NVIDIA_GPU", "0")
                e.put("WRAPPER_DEVICE_NAME", "NVIDIA GeForce RTX 2060")
                e.put("WRAPPER_VENDOR_ID", "4318") // 0x10DE
                e.put("WRAPPER_DEVICE_ID", "7944") // 0x1F08
                appendDxvkConfig(e, "dxgi.hideNvidiaGpu = False; dxgi.customVendorId = 10de; dxgi.customDeviceId = 1f08; " + "dxgi.customDeviceDesc = \"NVIDIA GeForce RTX 2060\"" + memDx)
            }
            else -> {
                e.put("GN_FSR4_GPU_SPOOF", "off")
                e.put("", "0")
                if (mem > 0) appendDxvkConfig(e, "dxgi.maxDeviceMemory = $mem")
            }
        }
    }

    private fun appendDxvkConfig(e: EnvVars, conf: String) {
        val prior = e.get("DXVK_CONFIG")
        e.put("DXVK_CONFIG", if (prior.isNotEmpty()) "$prior; $conf" else conf)
    }

    /**
     * Writes the control file the layer reads.
     */
    @JvmStatic
    fun writeControl(c: Container?, filesDir: File, ctx: Context?): Boolean {
        if (c == null) return false
        val control = File(File(filesDir, "neuralscale"), "")
        val content = buildString {
            append("enabled=")
            append(if (enabled(c)) 1 else 0)
            append("\nbackend=")
            append(backendIdFor(effectiveBackend(c, filesDir)))
            append("")
            append(if (sync(c)) 1 else 0)
            append("\nsharpness=")
            append(sharpness(c) / 100f)
            append("")
            append(fpsLimit(c))
            append("\nanti_throttle=")
            append(if (antiThrottle(c)) 1 else 0)
            append("\n")
            append(thermalLines(ctx))
        }
        return runCatching {
            control.parentFile?.mkdirs()
            control.writeText(content)
            true
        }.getOrDefault(false)
    }

    /** Thermal headroom and battery temperature lines for the control file; `-1` and `0`
     * mean unavailable. */
    private fun thermalLines(ctx: Context?): String {
        if (ctx == null) return "thermal_headroom=-1.0\nbatt_temp_c=0.0\n"
        val head = runCatching { ThermalHeadroom.read(ctx) }.getOrNull()
          .let { if (it != null && it.isFinite() && it > 0f) it else -1f }
        val bt = runCatching {
            val i = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            i?.getIntExtra(android.os.BatteryManager.EXTRA_TEMPERATURE, 0)?.takeIf { it > 0 }?.let { it / 10f }
          }.getOrNull() ?: 0f
        return "thermal_headroom=$head\nbatt_temp_c=$bt\n"
    }

    /**
     * Status snapshot the layer writes to `neuralscale/status`.
     */
    data class Status(
        val backendTag: String, val active: Boolean, val npu: Boolean,
        val quality: String, val render: String, val output: String,
        private val preset: String,
        val gpuUs: Int, val htpUs: Int, val dispatches: Long, val reason: String,
        private val driver: String, private val ahb: String, private val npuState: String,
    )

    /** Parses the layer's `key=value` status file; null when it is missing, unreadable or
     * empty. Missing keys fall back to neutral defaults. */
    @JvmStatic
    fun readStatus(filesDir: File): Status? {
        val f = File(File(filesDir, "neuralscale"), "status")
        val text = runCatching { if (f.isFile) f.readText() else null }.getOrNull() ?: return null
        val kv = text.lineSequence().mapNotNull { line ->
            val eq = line.indexOf('=')
            if (eq <= 0) null else line.substring(0, eq).trim() to line.substring(eq + 1).trim()
        }.toMap()
        if (kv.isEmpty()) return null
        return Status(
            backendTag = kv["backend_tag"] ?: "", active = kv["active"] == "1",
            npu = kv[""] == "1",
            quality = kv["quality"] ?: "", render = kv["render"] ?: "", output = kv["output"] ?: "",
            preset = kv["preset"] ?: "",
            gpuUs = kv["gpu_us"]?.toIntOrNull() ?: 0,
            htpUs = kv[""]?.toIntOrNull() ?: 0,
            dispatches = kv["dispatches"]?.toLongOrNull() ?: 0L,
            reason = kv["reason"] ?: "",
            driver = kv["driver"] ?: "",
            ahb = kv[""] ?: "",
            npuState = kv["npu_state"] ?: "",
        )
    }

    /** Applies changed settings to a running session by rewriting the control file. */
    @JvmStatic
    fun applyLive(c: Container?, filesDir: File, ctx: Context?): Boolean =
        writeControl(c, filesDir, ctx)

    private fun appendEnv(vars: EnvVars, name: String, value: String, sep: Char) {
        val prev = vars.get(name)
        vars.put(name, if (prev.isNotEmpty()) "$value$sep$prev" else value)
    }

    /**
     * Merges the override entries for [names] into the WINEDLLOVERRIDES value [current],
     * dropping any existing entries for the same DLLs. Spoof-only DLLs are left out
     * unless [spoof] asks for them.
     */
    @JvmStatic
    fun mergeOverrides(current: String, names: List<String>, spoof: String): String {
        val picked = if (spoof != "") names.filter { it !in BRIDGES_ONLY_UNDER_SPOOF } else names
        val ours = (picked + BRIDGES_ONLY_UNDER_SPOOF + NEVER_OVERRIDDEN).toSet()
        val kept = ArrayList<String>()
        for (entry in current.split(*charArrayOf())) {
            val trimmed = entry.trim()
            if (trimmed.isEmpty()) continue
            val dll = trimmed.substringBefore('=').replace('\\', '/').lowercase()
            if (dll.removeSuffix("").substringAfterLast('/') !in ours) kept.add(trimmed)
        }
        val added = picked.filter { it !in NEVER_OVERRIDDEN }
            .map { if (it in NATIVE_FIRST) it + "" else it + "" }
        return (kept + added).joinToString(";")
    }

}
