/*
 * Immutable value for a bus level range: its minimum, its maximum and the count of levels. Two
 * instances are equal when all three ints match. hashCode mixes the same three fields, so equal
 * values hash alike and can act as map keys.
 */
package app.jalmetra.powercontrol;

public final class BusInfo {
    private final int minBusLevel;
    private final int maxBusLevel;
    private final int numBusLevels;

    public BusInfo(int minBusLevel, int maxBusLevel, int numBusLevels) {
        this.minBusLevel = minBusLevel;
        this.maxBusLevel = maxBusLevel;
        this.numBusLevels = numBusLevels;
    }

    public final int getMinBusLevel() {
        return minBusLevel;
    }

    public final int getMaxBusLevel() {
        return maxBusLevel;
    }

    public final int getNumBusLevels() {
        return numBusLevels;
    }

    @java.lang.Override
    public boolean equals(@org.jetbrains.annotations.Nullable
    java.lang.Object o) {
        if (this == o) {
            return true;
        }
        // The instanceof test also rejects null, so equals(null) returns false rather than
        // throwing.
        if (!(o instanceof BusInfo)) {
            return false;
        }
        BusInfo other = (BusInfo) o;
        return minBusLevel == other.minBusLevel
                && maxBusLevel == other.maxBusLevel
                && numBusLevels == other.numBusLevels;
    }

    @java.lang.Override
    public int hashCode() {
        // Folds the fields in declaration order with multiplier 31; Integer.hashCode returns the
        // int itself, so min 0, max 4, count 5 gives (0*31+4)*31+5 = 129.
        return (Integer.hashCode(minBusLevel) * 31 + Integer.hashCode(maxBusLevel)) * 31
                + Integer.hashCode(numBusLevels);
    }

    @java.lang.Override
    @org.jetbrains.annotations.NotNull
    public java.lang.String toString() {
        return "BusInfo(minBusLevel=" + minBusLevel + ", maxBusLevel=" + maxBusLevel + ", numBusLevels="
                + numBusLevels + ")";
    }
}
