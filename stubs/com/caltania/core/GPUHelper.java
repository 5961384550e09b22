// Stand-in for the Wine container engine's Vulkan helper (com.caltania.core.GPUHelper), which is not
// part of this project. No Vulkan driver is queried here: the API version is unknown.
package com.caltania.core;

/** Vulkan API version helpers. Versions are packed as major << 22 | minor << 12 | patch. */
public final class GPUHelper {
    private GPUHelper() {}

    /** The driver's Vulkan API version; throws, since this stand-in queries no driver. */
    public static int vkGetApiVersion() {
        throw new UnsupportedOperationException("no Vulkan driver is queried by the container engine stand-in");
    }

    /** The driver's Vulkan API version, or 0 when it is unknown. */
    public static int vkGetApiVersionSafe() {
        try {
            return vkGetApiVersion();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public static int vkMakeVersion(int major, int minor, int patch) {
        return (major << 22) | (minor << 12) | patch;
    }

    public static int vkVersionMajor(int version) {
        return version >>> 22;
    }

    public static int vkVersionMinor(int version) {
        return (version >>> 12) & 0x3FF;
    }
}
