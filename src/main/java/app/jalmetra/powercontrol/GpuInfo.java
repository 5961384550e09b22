/*
 * Immutable value pairing a current GPU reading, held as a long, with the min, max and count of
 * GPU power levels. equals compares all four fields and hashCode folds the same four, which keeps
 * the two consistent in hash-based collections. toString lists every field by name.
 */
package app.jalmetra.powercontrol;

public final class GpuInfo {
    private final long currentGpuValue;
    private final int minGpuPowerLevel;
    private final int maxGpuPowerLevel;
    private final int numGpuPowerLevels;

    public GpuInfo(long currentGpuValue, int minGpuPowerLevel, int maxGpuPowerLevel, int numGpuPowerLevels) {
        this.currentGpuValue = currentGpuValue;
        this.minGpuPowerLevel = minGpuPowerLevel;
        this.maxGpuPowerLevel = maxGpuPowerLevel;
        this.numGpuPowerLevels = numGpuPowerLevels;
    }

    public final long getCurrentGpuValue() {
        return currentGpuValue;
    }

    public final int getMinGpuPowerLevel() {
        return minGpuPowerLevel;
    }

    public final int getMaxGpuPowerLevel() {
        return maxGpuPowerLevel;
    }

    public final int getNumGpuPowerLevels() {
        return numGpuPowerLevels;
    }

    @java.lang.Override
    public boolean equals(@org.jetbrains.annotations.Nullable
    java.lang.Object o) {
        if (this == o) {
            return true;
        }
        // Rejects null and any other type before the cast below, so the cast cannot fail.
        if (!(o instanceof GpuInfo)) {
            return false;
        }
        GpuInfo other = (GpuInfo) o;
        return currentGpuValue == other.currentGpuValue
                && minGpuPowerLevel == other.minGpuPowerLevel
                && maxGpuPowerLevel == other.maxGpuPowerLevel
                && numGpuPowerLevels == other.numGpuPowerLevels;
    }

    @java.lang.Override
    public int hashCode() {
        // Long.hashCode folds the high 32 bits into the low ones, and each int is then added after
        // multiplying by 31; for value 1, min 0, max 6, count 7 the result is ((1*31+0)*31+6)*31+7
        // = 29984.
        return ((Long.hashCode(currentGpuValue) * 31 + Integer.hashCode(minGpuPowerLevel)) * 31
                + Integer.hashCode(maxGpuPowerLevel)) * 31 + Integer.hashCode(numGpuPowerLevels);
    }

    @java.lang.Override
    @org.jetbrains.annotations.NotNull
    public java.lang.String toString() {
        return "GpuInfo(currentGpuValue=" + currentGpuValue + ", minGpuPowerLevel=" + minGpuPowerLevel
                + ", maxGpuPowerLevel=" + maxGpuPowerLevel + ", numGpuPowerLevels=" + numGpuPowerLevels + ")";
    }
}
