package com.caltania.xenvironment.components;

import com.caltania.container.Container;
import com.caltania.core.FileUtils;
import com.caltania.core.envvars.EnvVars;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class LinuxFexHybrid {
    public static final String[] RUNTIME_DIRS = {"fex-bionic", "rootfs", "native-vk"};
    /**
     * These IDs match the per-app directories used by putAcRuntimes: the first for EAC, the second
     * for BattlEye.
     */
    public static final int[] AC_RUNTIME_APP_IDS = {1826330, 1161040};

    public static boolean isEnabled(Container container) {
        return container != null && container.isAnticheatEnabled();
    }

    /** Maps a Proton build commit to the x86-64 guest Wine commit used with it. */
    static final String[][] X64_WINE_FOR_PROTON = {{"efbb3f12cc", "4e69a3f34c"}};

    /**
     * Reads the Proton build commit (first 10 hex digits) and returns the guest Wine commit
     * to use with it, or null when the build commit is missing or malformed.
     */
    public static String wineCommit(File installDir) {
        File buildCommit = new File(installDir, "share/wine/build-commit");
        String raw = buildCommit.isFile() ? FileUtils.readFirstLine(buildCommit) : null;
        if (raw == null) return null;
        // Only the first ten characters must be lowercase hex, so " ABCDEF0123xyz" yields
        // "abcdef0123".
        raw = raw.trim().toLowerCase(Locale.ROOT);
        if (raw.length() < 10) return null;
        String parent = raw.substring(0, 10);
        if (!parent.matches("[0-9a-f]+")) return null;
        for (String[] mapping : X64_WINE_FOR_PROTON)
            if (mapping[0].equals(parent)) return mapping[1];
        // A valid prefix with no table entry is returned unchanged as its own guest Wine commit.
        return parent;
    }

    /** File name of the x64 guest-Wine archive matching one supported Proton build. */
    public static String wineArchive(String commit) {
        return "x64-guest-wine-" + commit + ".tzst";
    }

    public static final class Layout {
        public final File root, fexBin, fexServer, parent, rootfs, wine, home, run, sidecar;

        public Layout(File drives, File nativeInstallDir, String commit) {
            root = LinuxFexHybrid.root(drives);
            fexBin = new File(root, "fex-bionic/FEX");
            fexServer = new File(root, "fex-bionic/FEXServer");
            parent = new File(root, "fex-bionic/gnparent");
            rootfs = new File(root, "rootfs");
            wine = LinuxFexHybrid.wineDir(drives, commit);
            home = new File(root, "home");
            run = new File(root, "run");
            sidecar = new File(root, "sidecar");
        }
    }

    public static File root(File drives) {
        return new File(drives, "linuxfex-hybrid");
    }

    public static File runtimeMarker(File drives) {
        return new File(root(drives), ".runtime-x64-guest-runtime-20261201.tzst");
    }

    public static File wineDir(File drives, String commit) {
        return new File(root(drives), "wine-" + commit);
    }

    /**
     * Installation is judged only by whether the marker file exists.
     */
    public static boolean isRuntimeInstalled(File drives) {
        return runtimeMarker(drives).isFile();
    }

    /** Whether one commit's guest Wine is fully installed (complete marker present). */
    public static boolean isWineInstalled(File drives, String commit) {
        return new File(wineDir(drives, commit), ".complete").isFile();
    }

    /**
     * Whether the selected Proton install is a hybrid-capable build: it has a valid build
     * commit AND its native ntdll carries the hybrid loader.
     */
    public static boolean isSupportedProton(File nativeInstallDir) {
        return wineCommit(nativeInstallDir) != null
            && fileContains(nativeNtdll(nativeInstallDir), "WINE_HYBRID_X64_LOADER");
    }

    public static Layout layout(File drives, File nativeInstallDir, String commit) {
        return new Layout(drives, nativeInstallDir, commit);
    }

    public static String linkerCommand(File file) { return "/system/bin/linker64 " + file.getPath(); }

    public static File nativeVkDir(Layout layout) { return new File(layout.root, "native-vk"); }

    private static boolean isHostVulkan(String key) {
        return key.equals("LD_LIBRARY_PATH") || key.equals("VK_ICD_FILENAMES") || key.equals("VK_DRIVER_FILES") ||
            key.equals("ANDROID_SYSVSHM_SERVER") || key.startsWith("ADRENOTOOLS_") || key.startsWith("WRAPPER_");
    }

    public static File x64Wine(Layout layout) {
        return new File(layout.wine, "lib/wine/x86_64-unix/wine64");
    }

    /** NTSYNC_SHM when set, otherwise the default shared-memory file under TMPDIR. */
    static String ntsyncShm(EnvVars environment) {
        if (!environment.get("NTSYNC_SHM").isEmpty()) return environment.get("NTSYNC_SHM");
        String tmpDir = environment.get("TMPDIR");
        // Reads TMPDIR from the environment passed in. x64Changes passes the host environment, not
        // its own TMPDIR value.
        return tmpDir.isEmpty() ? "" : new File(tmpDir, "ntsync_userspace.shm").getPath();
    }

    public static File nativeNtdll(File nativeInstallDir) {
        return new File(nativeInstallDir, "lib/wine/aarch64-unix/ntdll.so");
    }

    /** The x86-64 overlay library inside the guest rootfs. */
    public static File overlayLib(Layout layout) {
        return new File(layout.rootfs, "usr/lib/x86_64-linux-gnu/libgnoverlay.so");
    }

    /** Lists the files the hybrid launch needs that are missing or unusable. */
    public static List<String> missing(Layout layout, File nativeInstallDir, boolean requireOverlay) {
        List<String> result = new ArrayList<>();
        for (File file : new File[]{layout.fexBin, layout.fexServer, layout.parent, x64Wine(layout),
            new File(layout.rootfs, "usr/lib"), new File(nativeInstallDir, "bin/wine"),
            new File(nativeVkDir(layout), "winevk-host.so"), new File(nativeVkDir(layout), "guest/libvulkan.so.1")}) {
            if (!file.exists()) result.add(file.getPath());
            else if (file.getPath().contains(" "))
                result.add(file.getPath() + " (space in path)");
        }
        File ntdll = nativeNtdll(nativeInstallDir);
        if (!fileContains(ntdll, "WINE_HYBRID_X64_LOADER"))
            result.add(ntdll.getPath() + " (no hybrid process routing)");
        if (requireOverlay && !overlayLib(layout).isFile())
            result.add(overlayLib(layout).getPath() + " (x86-64 overlay for a thin prefix)");
        return result;
    }

    /** Buffered substring search that carries the buffer's tail over between reads. */
    static boolean fileContains(File file, String token) {
        byte[] needle = token.getBytes(StandardCharsets.US_ASCII);
        byte[] buffer = new byte[65536];
        try (InputStream input = new FileInputStream(file)) {
            int kept = 0, read;
            while ((read = input.read(buffer, kept, buffer.length - kept)) > 0) {
                int valid = kept + read;
                for (int i = 0; i + needle.length <= valid; i++) {
                    int j = 0;
                    while (j < needle.length && buffer[i + j] == needle[j]) j++;
                    if (j == needle.length) return true;
                }
                // Keeping fewer bytes than the needle's length minus one could miss a match that
                // straddles a read boundary. Keeping more would find nothing new.
                kept = Math.min(needle.length - 1, valid);
                System.arraycopy(buffer, valid - kept, buffer, 0, kept);
            }
        } catch (IOException ignored) {}
        return false;
    }

    /** Default x64 executable list: the drive root plus the matching Steam common folder. */
    public static String defaultExes(String letter, String drivePath) {
        if (drivePath == null || drivePath.isEmpty()) return "";
        String exe = new File(drivePath).getName();
        String drive = letter + ":\\";
        // Uses the drive folder's own name as the Steam common folder. For letter "A" and
        // "/games/Foo" the result is "A:\;C:\Program Files (x86)\Steam\steamapps\common\Foo\". A
        // path with an empty name, such as "/", gives only "A:\".
        return exe.isEmpty() ? drive : drive + ";C:\\Program Files (x86)\\Steam\\steamapps\\common\\" + exe + "\\";
    }

    // Per-app directory holding a downloaded anti-cheat runtime.
    public static File acRuntimeDir(File rootDir, int appId) {
        return new File(rootDir, "linuxfex-hybrid/ac-runtimes/" + appId);
    }

    /** Whether the runtime directory carries its completion marker. */
    public static boolean isAcRuntimeComplete(File directory) {
        return new File(directory, ".complete").isFile();
    }

    /** Returns the directory holding the runtime's version marker, accepting a plain
     * one-level wrapping folder (never deeper), or null while the runtime is incomplete
     * or the marker is not found. */
    static File acRuntimeRoot(File directory, String marker) {
        if (!isAcRuntimeComplete(directory)) return null;
        // The marker is expected to be a directory, not a file.
        if (new File(directory, marker).isDirectory()) return directory;
        // Only one level is searched. When several children hold the marker, the one returned
        // depends on listing order.
        File[] children = directory.listFiles(File::isDirectory);
        if (children != null)
            for (File child : children)
                if (new File(child, marker).isDirectory()) return child;
        return null;
    }

    /** Sets the EAC and BattlEye runtime variables for each runtime that is installed,
     * leaving values already present in the environment untouched. */
    public static void putAcRuntimes(EnvVars environment, File rootDir) {
        putAcRuntime(environment, "PROTON_EAC_RUNTIME", acRuntimeRoot(acRuntimeDir(rootDir, 1826330), "v2"));
        putAcRuntime(environment, "PROTON_BATTLEYE_RUNTIME", acRuntimeRoot(acRuntimeDir(rootDir, 1161040), "v1"));
    }

    private static void putAcRuntime(EnvVars environment, String key, File root) {
        // A value already in the environment, even an empty one, takes precedence over the
        // installed runtime.
        if (root == null || environment.has(key)) return;
        environment.put(key, root.getPath());
    }

    public static String x64Loader(Layout layout) {
        // The "1" is passed to the gnparent binary ahead of the FEX command line.
        return linkerCommand(layout.parent) + " 1 " + linkerCommand(layout.fexBin) + " " + x64Wine(layout).getPath();
    }

    public static String nativeLoader(File nativeInstallDir) {
        return "/system/bin/linker64 " + new File(nativeInstallDir, "bin/wine").getPath();
    }

    /** The X11 socket for this session: the gamescope display if set, else the rootfs's X0 socket. */
    public static String sessionX11Socket(EnvVars environment, String rootfsPath) {
        String display = environment.get("GAMESCOPE_X11_DISPLAY");
        return display.isEmpty() ? rootfsPath + "/tmp/.X11-unix/X0" : display;
    }

    private static boolean isHostOnly(String key) {
        return key.equals("LD_PRELOAD") || key.equals("LD_LIBRARY_PATH") ||
            key.equals("HODLL") || key.equals("WINEDLLPATH") ||
            key.equals("WINELOADER") || key.equals("WINESERVER") ||
            key.startsWith("REDIRECT_") || key.startsWith("FEX_") || key.equals("VK_LAYER_PATH") ||
            key.equals("GST_PLUGIN_PATH") || key.startsWith("ADRENOTOOLS_") || key.startsWith("WRAPPER_");
    }

    /** Environment changes for the x64 side; an empty value marks a host-only key to drop. */
    public static EnvVars x64Changes(Layout layout, String x11Socket, String winePrefix, EnvVars environment) {
        EnvVars values = new EnvVars();
        for (String key : environment)
            if (isHostOnly(key)) values.put(key, "");

        values.put("HOME", layout.home.getPath());
        values.put("XDG_RUNTIME_DIR", layout.run.getPath());
        values.put("TMPDIR", layout.run.getPath());
        String ntsyncShm = ntsyncShm(environment);
        // Omitted when neither NTSYNC_SHM nor TMPDIR is set, since ntsyncShm then returns "".
        if (!ntsyncShm.isEmpty()) values.put("NTSYNC_SHM", ntsyncShm);
        values.put("XDG_DATA_HOME", layout.home.getPath());
        values.put("XDG_CONFIG_HOME", layout.home.getPath());
        values.put("PATH", new File(layout.wine, "bin").getPath() + ":/usr/bin:/bin");
        values.put("LANG", "C.UTF-8");
        values.put("USER", "xuser");
        values.put("LOGNAME", "xuser");
        values.put("FEX_ROOTFS", layout.rootfs.getPath());
        values.put("FEX_HIGHVAWINDOW", "1");
        values.put("FEX_SIDECARDIR", layout.sidecar.getPath());
        values.put("FEX_NEEDSSECCOMP", "1");
        values.put("FEX_PROCHIDEPIDFILTER", "1");
        values.put("FEX_EXECPREFIX", linkerCommand(layout.fexBin));
        values.put("WINEARCH", "wow64");
        // An existing non-empty WINEPREFIX takes precedence over the container's prefix.
        values.put("WINEPREFIX", environment.has("WINEPREFIX") && !environment.get("WINEPREFIX").isEmpty() ?
            environment.get("WINEPREFIX") : winePrefix);
        values.put("DISPLAY", x11Socket);
        // Derive the Wayland socket from this session's own runtime directory, and only
        // when a nested gamescope display is in use.
        String runtimeDir = environment.get("XDG_RUNTIME_DIR");
        // Uses the host's XDG_RUNTIME_DIR, not layout.run, because the gamescope socket lives on
        // the host side.
        if (!environment.get("GAMESCOPE_X11_DISPLAY").isEmpty() && !runtimeDir.isEmpty())
            values.put("WAYLAND_DISPLAY", new File(runtimeDir, "gamescope-0").getPath());
        // Mirror the host's Steam app ID into the x64 side.
        String steamHostAppId = environment.get("STEAMHOST_APPID");
        if (!steamHostAppId.isEmpty()) {
            values.put("SteamAppId", steamHostAppId);
            values.put("SteamGameId", steamHostAppId);
            values.put("SteamOverlayGameId", steamHostAppId);
        }
        // Saves the host's Vulkan settings under WINE_HYBRID_HOST_ before the overrides below
        // replace them for the x64 side.
        for (String key : environment)
            if (isHostVulkan(key)) values.put("WINE_HYBRID_HOST_" + key, environment.get(key));
        // Runs after the copy loop, so a host VK_DRIVER_FILES is never carried under its
        // WINE_HYBRID_HOST_ name.
        values.put("WINE_HYBRID_HOST_VK_DRIVER_FILES", "");
        values.put("VK_ICD_FILENAMES", "");
        values.put("VK_DRIVER_FILES", "/dev/null");
        values.put("LD_LIBRARY_PATH", new File(nativeVkDir(layout), "guest").getPath());
        values.put("FEX_THUNKHOSTLIBS", nativeVkDir(layout).getPath());
        values.put("WINE_HYBRID_DESKTOP", "shell");

        // Forward LINUXFEX_-prefixed variables into the x64 side with the prefix stripped.
        for (String key : environment)
            if (key.startsWith("LINUXFEX_") && key.length() > "LINUXFEX_".length() && !key.equals("LINUXFEX_HYBRID_EXES"))
                values.put(key.substring("LINUXFEX_".length()), environment.get(key));
        return values;
    }

    /**
     * Packs the keys as "key=value" pairs joined by ';'. A ';' in a key or value, or an '=' in a
     * key, would break that format, so such keys go to invalid and are left out of both strings,
     * which keeps the x64 and host lists in the same order.
     */
    public static String[] encodeEnv(EnvVars expected, EnvVars hostBase, List<String> invalid, EnvVars nativeBase) {
        StringBuilder x64 = new StringBuilder(), host = new StringBuilder();
        for (String key : expected) {
            String value = expected.get(key);
            String hostValue = hostBase.get(key);
            // A key the host lacks, or has empty, falls back to nativeBase. In apply this supplies
            // DISPLAY and WAYLAND_DISPLAY.
            if (hostValue.isEmpty()) hostValue = nativeBase.get(key);
            if (value.contains(";") || hostValue.contains(";") || key.contains(";") || key.contains("=")) {
                invalid.add(key);
                continue;
            }
            if (x64.length() > 0) { x64.append(';'); host.append(';'); }
            x64.append(key).append('=').append(value);
            host.append(key).append('=').append(hostValue);
        }
        return new String[]{x64.toString(), host.toString()};
    }

    public static List<String> apply(EnvVars environment, Layout layout, File nativeInstallDir,
                                     String x11Socket, String winePrefix, String selectedExes) {
        List<String> invalid = new ArrayList<>();
        EnvVars nativeBase = new EnvVars();
        nativeBase.put("DISPLAY", x11Socket);
        // Host-side default for when the host environment has no WAYLAND_DISPLAY.
        nativeBase.put("WAYLAND_DISPLAY", "gamescope-0");
        // The delta is encoded before the host environment is changed below, so the host values
        // are read from the unmodified environment.
        String[] changes = encodeEnv(x64Changes(layout, x11Socket, winePrefix, environment),
            environment, invalid, nativeBase);
        environment.put("WINEESYNC", "0");
        environment.put("WINEFSYNC", "0");
        environment.put("PROTON_NO_KERNEL_NTSYNC", "1");
        environment.put("WINE_HYBRID_X64_EXES", selectedExes);
        environment.put("WINE_HYBRID_X64_LOADER", x64Loader(layout));
        environment.put("WINE_HYBRID_X64_ENV", changes[0]);
        environment.put("WINE_HYBRID_NATIVE_LOADER", nativeLoader(nativeInstallDir));
        environment.put("WINE_HYBRID_NATIVE_ENV", changes[1]);
        // Processes that always run on the native side.
        environment.put("WINE_HYBRID_NATIVE_EXES", "explorer.exe;services.exe;winedevice.exe;plugplay.exe;rpcss.exe;svchost.exe;wineboot.exe;conhost.exe;steam.exe;steamerrorreporter64.exe");
        return invalid;
    }

    /** LINUXFEX_HYBRID_EXES when set, otherwise the defaults derived from drive A. */
    public static String selectedExes(Container container, EnvVars environment) {
        String configured = environment.get("LINUXFEX_HYBRID_EXES");
        if (!configured.isEmpty()) return configured;
        for (String[] drive : Container.drivesIterator(container.getDrives()))
            if (drive[0].equals("A")) configured = defaultExes(drive[0], drive[1]);
        return configured;
    }

    public static EnvVars applyLaunch(Container container, EnvVars environment,
                                      Layout layout, File drives, File nativeInstallDir,
                                      String x11Socket, String winePrefix, List<String> blocked) {
        // Returns null when the container is missing or anti-cheat is off. In that case the
        // environment and blocked are untouched.
        if (!isEnabled(container)) return null;
        String selected = selectedExes(container, environment);
        putAcRuntimes(environment, drives);
        // Built after putAcRuntimes, so the anti-cheat runtime variables reach the x64 side. It is
        // built before apply, so the WINE_HYBRID_* keys and sync overrides that apply adds to the
        // host environment are not in it.
        EnvVars x64Environment = x64Env(environment, layout, x11Socket, winePrefix);
        blocked.addAll(apply(environment, layout, nativeInstallDir, x11Socket, winePrefix, selected));
        return x64Environment;
    }

    /** Produces the actual x64 guest environment by merging the host environment with the
     * x64-keyed sanitised delta (`x64Changes`). */
    public static EnvVars x64Env(EnvVars environment, Layout layout, String x11Socket, String winePrefix) {
        EnvVars changes = x64Changes(layout, x11Socket, winePrefix, environment);
        EnvVars x64 = new EnvVars();
        x64.putAll(environment);
        for (String key : changes) {
            String value = changes.get(key);
            // isHostOnly's "" entries mean "unset", not "set to empty" - drop them
            // rather than put("")-ing the key.
            if (value.isEmpty()) x64.remove(key); else x64.put(key, value);
        }
        return x64;
    }

    public static void prepare(Layout layout, String dnsServer) {
        layout.home.mkdirs();
        layout.run.mkdirs();
        // The runtime and sidecar directories are restricted to the owner.
        FileUtils.chmod(layout.run, 0700);
        layout.sidecar.mkdirs();
        FileUtils.chmod(layout.sidecar, 0700);
        File etc = new File(layout.rootfs, "etc");
        etc.mkdirs();
        // Rewritten on every prepare, so the DNS server always reflects the latest value.
        FileUtils.writeString(new File(etc, "resolv.conf"), "nameserver " + dnsServer + "\n");

        // Preload the x86-64 overlay inside the guest when it is present.
        if (overlayLib(layout).isFile())
            FileUtils.writeString(new File(etc, "ld.so.preload"),
                "/usr/lib/x86_64-linux-gnu/libgnoverlay.so\n");
    }
}
