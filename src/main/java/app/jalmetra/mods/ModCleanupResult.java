/*
 * Immutable value holding the number of bytes a mod cleanup reclaimed, with equality, hashing and
 * text form all based on that single field.
 */
package app.jalmetra.mods;

public final class ModCleanupResult {
    /**
     * The constructor does no checking, so any long, including zero or a negative number, is
     * stored as given.
     */
    private final long reclaimedBytes;

    public ModCleanupResult(long reclaimedBytes) {
        this.reclaimedBytes = reclaimedBytes;
    }

    public final long getReclaimedBytes() {
        return this.reclaimedBytes;
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ModCleanupResult)) return false;

        ModCleanupResult result = (ModCleanupResult) other;
        return this.reclaimedBytes == result.reclaimedBytes;
    }

    public int hashCode() {
        return Long.hashCode(this.reclaimedBytes);
    }

    public String toString() {
        return "ModCleanupResult(reclaimedBytes=" + this.reclaimedBytes + ")";
    }
}
