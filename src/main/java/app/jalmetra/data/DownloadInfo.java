package app.jalmetra.data;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Live state of one game download, shared by the download code that writes it and the screens
 * that show it: whether it is running, its progress (a weighted mean over its jobs, e.g. one job
 * per depot), the bytes done against the bytes expected, and a status line. Progress listeners
 * are told the overall fraction whenever {@link #emitProgressChange()} runs.
 */
public class DownloadInfo {
    private final int gameId;
    private final CopyOnWriteArrayList<Integer> downloadingAppIds;
    private final float[] progresses;
    private final long[] weights;
    private final List<Function1<Float, Unit>> progressListeners = new CopyOnWriteArrayList<>();
    private final Object completionLock = new Object();

    private volatile boolean active = true;
    private volatile long totalExpectedBytes;
    private volatile long bytesDownloaded;
    private volatile long lastUpdateMillis;
    private volatile String statusMessage;
    private volatile long snapshotBytes;

    /**
     * @param jobCount number of weighted jobs; at least one is kept
     * @param gameId the app being downloaded
     * @param downloadingAppIds the app and the DLC apps this download covers
     */
    public DownloadInfo(int jobCount, int gameId, CopyOnWriteArrayList<Integer> downloadingAppIds) {
        int count = Math.max(1, jobCount);
        this.gameId = gameId;
        this.downloadingAppIds = downloadingAppIds;
        this.progresses = new float[count];
        this.weights = new long[count];
        java.util.Arrays.fill(weights, 1L);
    }

    public int getGameId() {
        return gameId;
    }

    public CopyOnWriteArrayList<Integer> getDownloadingAppIds() {
        return downloadingAppIds;
    }

    /** Sets how much job {@code jobIndex} counts in the overall progress (e.g. its size in bytes). */
    public void setWeight(int jobIndex, long weight) {
        weights[jobIndex] = Math.max(0L, weight);
    }

    /** Sets the progress (0 to 1) of the first job; with one job that is the whole download. */
    public void setProgress(float progress) {
        progresses[0] = Math.max(0f, Math.min(1f, progress));
    }

    /** Sets the progress (0 to 1) of job {@code jobIndex}. */
    public void setProgress(float progress, int jobIndex) {
        progresses[jobIndex] = Math.max(0f, Math.min(1f, progress));
    }

    /** Overall progress from 0 to 1: each job's progress weighted by its weight. */
    public float getProgress() {
        long total = 0L;
        double done = 0.0;
        for (int i = 0; i < progresses.length; i++) {
            total += weights[i];
            done += (double) weights[i] * progresses[i];
        }
        return total == 0L ? 0f : (float) (done / total);
    }

    public boolean isActive() {
        return active;
    }

    /** Stopping a download (false) also releases anyone waiting in {@link #awaitCompletion}. */
    public void setActive(boolean active) {
        this.active = active;
        if (!active) {
            synchronized (completionLock) {
                completionLock.notifyAll();
            }
        }
    }

    /**
     * Blocks until the download is no longer active or {@code timeoutMillis} pass.
     *
     * @return true when the download ended within the time
     */
    public boolean awaitCompletion(long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (completionLock) {
            while (active) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) return false;
                completionLock.wait(left);
            }
        }
        return true;
    }

    public void addProgressListener(Function1<Float, Unit> listener) {
        progressListeners.add(listener);
    }

    public void removeProgressListener(Function1<Float, Unit> listener) {
        progressListeners.remove(listener);
    }

    /** Tells every progress listener the current overall progress. */
    public void emitProgressChange() {
        float progress = getProgress();
        for (Function1<Float, Unit> listener : progressListeners) {
            listener.invoke(progress);
        }
    }

    public long getTotalExpectedBytes() {
        return totalExpectedBytes;
    }

    public void setTotalExpectedBytes(long totalExpectedBytes) {
        this.totalExpectedBytes = totalExpectedBytes;
    }

    public long getBytesDownloaded() {
        return bytesDownloaded;
    }

    /** Starts the byte count at what is already on disk, e.g. when a download resumes. */
    public synchronized void initializeBytesDownloaded(long bytes) {
        bytesDownloaded = Math.max(0L, bytes);
        lastUpdateMillis = System.currentTimeMillis();
    }

    /** Adds {@code delta} freshly downloaded bytes. */
    public void updateBytesDownloaded(long delta) {
        updateBytesDownloaded(delta, System.currentTimeMillis());
    }

    /** Adds {@code delta} bytes that arrived at {@code timestampMillis}. */
    public synchronized void updateBytesDownloaded(long delta, long timestampMillis) {
        bytesDownloaded += delta;
        lastUpdateMillis = timestampMillis;
    }

    /** When bytes last arrived (epoch ms), 0 before any. */
    public long getLastUpdateMillis() {
        return lastUpdateMillis;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    /** The line shown under the progress; null clears it. */
    public void updateStatusMessage(String message) {
        statusMessage = message;
    }

    /**
     * Records the bytes done so far as the last safe point, e.g. once a file's data is flushed, so
     * a stopped download can report what it had kept.
     */
    public void persistProgressSnapshot() {
        snapshotBytes = bytesDownloaded;
    }

    /** Bytes done at the last {@link #persistProgressSnapshot()}. */
    public long getSnapshotBytes() {
        return snapshotBytes;
    }
}
