/*
 * Immutable bundle of three directory Files and an account id, fixed at construction and exposed
 * only through getters; the constructor stores each reference as given, without checks.
 */
package app.jalmetra.optimize;

public final class PathRoots {
    private final java.io.File install;
    private final java.io.File prefix;
    private final java.io.File userHome;
    /**
     * Boxed Long, so it can be null; unboxing getSteamAccountId() without a null check would
     * throw.
     */
    private final java.lang.Long steamAccountId;

    public PathRoots(java.io.File install, java.io.File prefix, java.io.File userHome, java.lang.Long steamAccountId) {
        this.install = install;
        this.prefix = prefix;
        this.userHome = userHome;
        this.steamAccountId = steamAccountId;
    }

    public final java.io.File getInstall() {
        return install;
    }

    public final java.io.File getPrefix() {
        return prefix;
    }

    public final java.io.File getUserHome() {
        return userHome;
    }

    public final java.lang.Long getSteamAccountId() {
        return steamAccountId;
    }
}
