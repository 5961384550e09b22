/*
 * Immutable value pairing one fan percent with one temperature in whole degrees Celsius. Equality
 * and hashing both use the two fields, so samples holding the same pair are interchangeable as set
 * members or map keys.
 */
package app.jalmetra.powercontrol.fan;

/**
 * One sample of the applied fan percent and the measured temperature.
 */
public final class FanSample {
    private final int appliedPercent;
    private final int tempC;

    public FanSample(int appliedPercent, int tempC) {
        this.appliedPercent = appliedPercent;
        this.tempC = tempC;
    }

    public final int getAppliedPercent() {
        return appliedPercent;
    }

    public final int getTempC() {
        return tempC;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof FanSample)) return false;
        FanSample sample = (FanSample) other;
        if (this.appliedPercent != sample.appliedPercent) return false;
        return this.tempC == sample.tempC;
    }

    @Override
    public int hashCode() {
        int hash = Integer.hashCode(this.appliedPercent);
        // Combines the two hashes with multiplier 31, so order matters: (20, 60) hashes to
        // 31*20+60 = 680, while (60, 20) gives 31*60+20 = 1880.
        hash = 31 * hash + Integer.hashCode(this.tempC);
        return hash;
    }

    @Override
    public String toString() {
        return "FanSample(appliedPercent=" + this.appliedPercent + ", tempC=" + this.tempC + ")";
    }
}
