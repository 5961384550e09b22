/*
 * Supplies the current time in milliseconds behind an interface that other clocks can implement.
 */
package app.jalmetra.mods;

public interface NexusOAuthClock {
    long currentTimeMillis();
}
