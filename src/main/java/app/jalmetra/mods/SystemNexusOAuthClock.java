/*
 * OAuth clock that reads the system wall clock; it holds no state, so a single shared instance
 * serves all callers.
 */
package app.jalmetra.mods;

final class SystemNexusOAuthClock implements NexusOAuthClock {
    public static final SystemNexusOAuthClock INSTANCE = new SystemNexusOAuthClock();

    private SystemNexusOAuthClock() {
    }

    @Override
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
