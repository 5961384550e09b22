// Stand-in for the Wine container engine's container (com.caltania.container.Container), which is
// not part of this project. A container here is a folder: its rootDir, the Wine prefix `.wine`
// (drive_c, user.reg, system.reg) and a JSON config file `.container` holding the named settings
// and the extras. Nothing in it starts Wine.
package com.caltania.container;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** One Wine container: a folder with its prefix and its settings in a JSON config file. */
public class Container {
    /** The config file inside rootDir. */
    public static final String CONFIG_FILE = ".container";

    /** The wincomponents that stand for store-shipped redistributables (Visual C++, DirectX, XAudio). */
    public static final Set<String> REDIST_WINCOMPONENTS = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
        "vcrun2005", "vcrun2008", "vcrun2010", "vcrun2012", "vcrun2013", "vcrun2022", "direct3d", "xaudio")));

    // A drive is its letter, a colon and an absolute host path; drives are written back to back,
    // so the next drive starts where a letter, a colon and a slash follow the path.
    private static final Pattern DRIVE = Pattern.compile("([A-Za-z]):(/.*?)(?=[A-Za-z]:/|$)");

    private final String id;
    private final File rootDir;
    private String screenSize = "1280x720";
    private String envVars = "";
    private String graphicsDriver = "";
    private String graphicsDriverConfig = "";
    private String dxwrapper = "";
    private String dxwrapperConfig = "";
    private String wineVersion = "";
    private String winComponents = "";
    private String drives = "";
    private String executablePath = "";
    private String language = "english";
    private String fexCoreVersion = "";
    private String containerVariant = "";
    private String displayServer = "";
    private String emulator = "";
    private String fexcorePreset = "";
    private String box64Version = "";
    private boolean localSavesOnly;
    private boolean launchHeadlessSteam;
    private boolean launchBionicSteam;
    private boolean anticheatEnabled;
    private JSONObject extraData = new JSONObject();

    /** Opens the container in [rootDir], reading its config file when there is one. */
    public Container(String id, File rootDir) {
        this.id = id;
        this.rootDir = rootDir;
        File config = new File(rootDir, CONFIG_FILE);
        if (config.isFile()) {
            try {
                load(new JSONObject(new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8)));
            } catch (IOException | JSONException e) {
                // An unreadable config leaves the defaults, as for a new container.
            }
        }
    }

    private void load(JSONObject data) {
        screenSize = data.optString("screenSize", screenSize);
        envVars = data.optString("envVars", envVars);
        graphicsDriver = data.optString("graphicsDriver", graphicsDriver);
        graphicsDriverConfig = data.optString("graphicsDriverConfig", graphicsDriverConfig);
        dxwrapper = data.optString("dxwrapper", dxwrapper);
        dxwrapperConfig = data.optString("dxwrapperConfig", dxwrapperConfig);
        wineVersion = data.optString("wineVersion", wineVersion);
        winComponents = data.optString("wincomponents", winComponents);
        drives = data.optString("drives", drives);
        executablePath = data.optString("executablePath", executablePath);
        language = data.optString("language", language);
        fexCoreVersion = data.optString("fexcoreVersion", fexCoreVersion);
        containerVariant = data.optString("containerVariant", containerVariant);
        displayServer = data.optString("displayServer", displayServer);
        emulator = data.optString("emulator", emulator);
        fexcorePreset = data.optString("fexcorePreset", fexcorePreset);
        box64Version = data.optString("box64Version", box64Version);
        localSavesOnly = data.optBoolean("localSavesOnly", localSavesOnly);
        launchHeadlessSteam = data.optBoolean("launchHeadlessSteam", launchHeadlessSteam);
        launchBionicSteam = data.optBoolean("launchBionicSteam", launchBionicSteam);
        anticheatEnabled = data.optBoolean("anticheatEnabled", anticheatEnabled);
        JSONObject extras = data.optJSONObject("extraData");
        if (extras != null) extraData = extras;
    }

    /** Writes the settings and extras to the config file. */
    public void saveData() {
        try {
            JSONObject data = new JSONObject()
                .put("id", id)
                .put("screenSize", screenSize)
                .put("envVars", envVars)
                .put("graphicsDriver", graphicsDriver)
                .put("graphicsDriverConfig", graphicsDriverConfig)
                .put("dxwrapper", dxwrapper)
                .put("dxwrapperConfig", dxwrapperConfig)
                .put("wineVersion", wineVersion)
                .put("wincomponents", winComponents)
                .put("drives", drives)
                .put("executablePath", executablePath)
                .put("language", language)
                .put("fexcoreVersion", fexCoreVersion)
                .put("containerVariant", containerVariant)
                .put("displayServer", displayServer)
                .put("emulator", emulator)
                .put("fexcorePreset", fexcorePreset)
                .put("box64Version", box64Version)
                .put("localSavesOnly", localSavesOnly)
                .put("launchHeadlessSteam", launchHeadlessSteam)
                .put("launchBionicSteam", launchBionicSteam)
                .put("anticheatEnabled", anticheatEnabled)
                .put("extraData", extraData);
            rootDir.mkdirs();
            Files.write(new File(rootDir, CONFIG_FILE).toPath(), data.toString(2).getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("could not save the config of container " + id, e);
        }
    }

    /** The extra's value, or "" when it is not set. */
    public String getExtra(String name) {
        return getExtra(name, "");
    }

    /** The extra's value, or [fallback] when it is not set. */
    public String getExtra(String name, String fallback) {
        return extraData.has(name) ? extraData.optString(name) : fallback;
    }

    /** Sets an extra to the text of [value]; null removes it. Saved by saveData. */
    public void putExtra(String name, Object value) {
        if (value == null) {
            extraData.remove(name);
            return;
        }
        try {
            extraData.put(name, String.valueOf(value));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Each drive of [drives] as {letter, host path}. */
    public static Iterable<String[]> drivesIterator(String drives) {
        List<String[]> result = new ArrayList<>();
        if (drives == null) return result;
        Matcher matcher = DRIVE.matcher(drives);
        while (matcher.find()) result.add(new String[]{matcher.group(1), matcher.group(2)});
        return result;
    }

    public String getId() { return id; }

    public File getRootDir() { return rootDir; }

    public String getScreenSize() { return screenSize; }

    public void setScreenSize(String screenSize) { this.screenSize = screenSize; }

    public String getEnvVars() { return envVars; }

    public void setEnvVars(String envVars) { this.envVars = envVars; }

    public String getGraphicsDriver() { return graphicsDriver; }

    public void setGraphicsDriver(String graphicsDriver) { this.graphicsDriver = graphicsDriver; }

    public String getGraphicsDriverConfig() { return graphicsDriverConfig; }

    public void setGraphicsDriverConfig(String graphicsDriverConfig) { this.graphicsDriverConfig = graphicsDriverConfig; }

    public String getDXWrapper() { return dxwrapper; }

    public void setDXWrapper(String dxwrapper) { this.dxwrapper = dxwrapper; }

    public String getDXWrapperConfig() { return dxwrapperConfig; }

    public void setDXWrapperConfig(String dxwrapperConfig) { this.dxwrapperConfig = dxwrapperConfig; }

    public String getWineVersion() { return wineVersion; }

    public void setWineVersion(String wineVersion) { this.wineVersion = wineVersion; }

    public String getWinComponents() { return winComponents; }

    public void setWinComponents(String winComponents) { this.winComponents = winComponents; }

    public String getDrives() { return drives; }

    public void setDrives(String drives) { this.drives = drives; }

    public String getExecutablePath() { return executablePath; }

    public void setExecutablePath(String executablePath) { this.executablePath = executablePath; }

    public String getLanguage() { return language; }

    public void setLanguage(String language) { this.language = language; }

    public String getFEXCoreVersion() { return fexCoreVersion; }

    public void setFEXCoreVersion(String fexCoreVersion) { this.fexCoreVersion = fexCoreVersion; }

    public String getContainerVariant() { return containerVariant; }

    public void setContainerVariant(String containerVariant) { this.containerVariant = containerVariant; }

    public String getDisplayServer() { return displayServer; }

    public void setDisplayServer(String displayServer) { this.displayServer = displayServer; }

    public String getEmulator() { return emulator; }

    public void setEmulator(String emulator) { this.emulator = emulator; }

    public String getFEXCorePreset() { return fexcorePreset; }

    public void setFEXCorePreset(String fexcorePreset) { this.fexcorePreset = fexcorePreset; }

    public String getBox64Version() { return box64Version; }

    public void setBox64Version(String box64Version) { this.box64Version = box64Version; }

    public boolean isLocalSavesOnly() { return localSavesOnly; }

    public void setLocalSavesOnly(boolean localSavesOnly) { this.localSavesOnly = localSavesOnly; }

    public boolean isLaunchHeadlessSteam() { return launchHeadlessSteam; }

    public void setLaunchHeadlessSteam(boolean launchHeadlessSteam) { this.launchHeadlessSteam = launchHeadlessSteam; }

    public boolean isLaunchBionicSteam() { return launchBionicSteam; }

    public void setLaunchBionicSteam(boolean launchBionicSteam) { this.launchBionicSteam = launchBionicSteam; }

    public boolean isAnticheatEnabled() { return anticheatEnabled; }

    public void setAnticheatEnabled(boolean anticheatEnabled) { this.anticheatEnabled = anticheatEnabled; }
}
