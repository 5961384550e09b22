package app.jalmetra.powercontrol;

/**
 * Sets a task's CPU affinity through libgnaffinity. Returns -1 when the
 * library can't be loaded; the load is attempted once and its outcome cached.
 */
public final class TaskAffinity {
    public static final TaskAffinity INSTANCE = new TaskAffinity();
    public static final int $stable = 8;

    private TaskAffinity() {
    }

    /**
     * Synchronized so concurrent first callers make only one load attempt and all see the cached
     * result.
     */
    public final synchronized int set(int tid, int mask) {
        boolean loaded = false;
        if (libraryLoaded != null) {
            loaded = libraryLoaded.booleanValue();
        } else {
            Throwable err = null;
            // Catching Throwable also covers UnsatisfiedLinkError when the library is absent.
            try {
                System.loadLibrary("gnaffinity");
                loaded = true;
            } catch (Throwable t) {
                err = t;
            }
            // Failure is cached too, so the load is never retried.
            libraryLoaded = loaded;
            if (!loaded && (err != null)) {
                timber.log.Timber.Forest.tag("PowerManager").w(err, "libgnaffinity unavailable");
            }
        }
        return loaded ? nativeSetTaskAffinity(tid, mask) : -1;
    }
    /**
     * null means no load has been attempted yet.
     */
    private static Boolean libraryLoaded;
    private static final native int nativeSetTaskAffinity(int p0, int p1);
}
