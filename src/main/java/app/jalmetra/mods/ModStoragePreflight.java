/*
 * Pairs the estimated bytes a mod import needs with the bytes available, and derives from them
 * whether the import fits. The verdict is computed on each call rather than stored, so equality,
 * hashing and the text form cover only the two stored figures.
 */
package app.jalmetra.mods;

public final class ModStoragePreflight {
    private final long estimatedRequiredBytes;
    private final long availableBytes;

    public ModStoragePreflight(long estimatedRequiredBytes, long availableBytes) {
        this.estimatedRequiredBytes = estimatedRequiredBytes;
        this.availableBytes = availableBytes;
    }

    public final long getEstimatedRequiredBytes() {
        return this.estimatedRequiredBytes;
    }

    public final long getAvailableBytes() {
        return this.availableBytes;
    }

    /**
     * True when available space meets or exceeds the estimate, so equal values count as enough:
     * 500 available against 500 required gives true, while 499 gives false.
     */
    public final boolean getCanImport() {
        return this.availableBytes >= this.estimatedRequiredBytes;
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ModStoragePreflight)) return false;

        ModStoragePreflight preflight = (ModStoragePreflight) other;
        if (this.estimatedRequiredBytes != preflight.estimatedRequiredBytes) return false;
        return this.availableBytes == preflight.availableBytes;
    }

    public int hashCode() {
        int result = Long.hashCode(this.estimatedRequiredBytes);
        return 31 * result + Long.hashCode(this.availableBytes);
    }

    public String toString() {
        return "ModStoragePreflight(estimatedRequiredBytes=" + this.estimatedRequiredBytes +
            ", availableBytes=" + this.availableBytes +
            ")";
    }
}
