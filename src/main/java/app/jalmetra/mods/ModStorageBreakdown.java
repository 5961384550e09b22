/*
 * Immutable value that reports how mod storage splits into cleanable space, failed archives,
 * extracted cache and backups, plus the size and count of redundant backups. Each figure is stored
 * exactly as passed in, and nothing checks its range or any relation between the figures.
 * Equality, hashing and the text form cover all six fields, so two breakdowns are equal only when
 * every figure matches.
 */
package app.jalmetra.mods;

public final class ModStorageBreakdown {
    private final long cleanableBytes;
    private final long failedArchiveBytes;
    private final long extractedCacheBytes;
    private final long backupBytes;
    /**
     * Bytes held by redundant backups; this is its own constructor argument and is not derived
     * from backupBytes.
     */
    private final long redundantBackupBytes;
    /**
     * Number of redundant backups, held as an int, whereas every byte figure is a long.
     */
    private final int redundantBackupCount;

    public ModStorageBreakdown(long cleanableBytes, long failedArchiveBytes, long extractedCacheBytes,
                               long backupBytes, long redundantBackupBytes, int redundantBackupCount) {
        this.cleanableBytes = cleanableBytes;
        this.failedArchiveBytes = failedArchiveBytes;
        this.extractedCacheBytes = extractedCacheBytes;
        this.backupBytes = backupBytes;
        this.redundantBackupBytes = redundantBackupBytes;
        this.redundantBackupCount = redundantBackupCount;
    }

    public final long getCleanableBytes() {
        return this.cleanableBytes;
    }

    public final long getFailedArchiveBytes() {
        return this.failedArchiveBytes;
    }

    public final long getExtractedCacheBytes() {
        return this.extractedCacheBytes;
    }

    public final long getBackupBytes() {
        return this.backupBytes;
    }

    public final long getRedundantBackupBytes() {
        return this.redundantBackupBytes;
    }

    public final int getRedundantBackupCount() {
        return this.redundantBackupCount;
    }

    /**
     * Compares fields in declaration order and stops at the first mismatch; because the class is
     * final, the instanceof test amounts to an exact type check.
     */
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ModStorageBreakdown)) return false;

        ModStorageBreakdown breakdown = (ModStorageBreakdown) other;
        if (this.cleanableBytes != breakdown.cleanableBytes) return false;
        if (this.failedArchiveBytes != breakdown.failedArchiveBytes) return false;
        if (this.extractedCacheBytes != breakdown.extractedCacheBytes) return false;
        if (this.backupBytes != breakdown.backupBytes) return false;
        if (this.redundantBackupBytes != breakdown.redundantBackupBytes) return false;
        return this.redundantBackupCount == breakdown.redundantBackupCount;
    }

    /**
     * Folds the field hashes in declaration order with multiplier 31; for example, with
     * cleanableBytes = 5 and every other field zero, the result is 5 × 31^5 = 143,145,755, and
     * larger values may wrap in int arithmetic.
     */
    public int hashCode() {
        int result = Long.hashCode(this.cleanableBytes);
        result = 31 * result + Long.hashCode(this.failedArchiveBytes);
        result = 31 * result + Long.hashCode(this.extractedCacheBytes);
        result = 31 * result + Long.hashCode(this.backupBytes);
        result = 31 * result + Long.hashCode(this.redundantBackupBytes);
        return 31 * result + Integer.hashCode(this.redundantBackupCount);
    }

    public String toString() {
        return "ModStorageBreakdown(cleanableBytes=" + this.cleanableBytes +
            ", failedArchiveBytes=" + this.failedArchiveBytes +
            ", extractedCacheBytes=" + this.extractedCacheBytes +
            ", backupBytes=" + this.backupBytes +
            ", redundantBackupBytes=" + this.redundantBackupBytes +
            ", redundantBackupCount=" + this.redundantBackupCount +
            ")";
    }
}
