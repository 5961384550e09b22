/*
 * How a Nexus collection item can be installed: automatically, after placement, manually outside
 * the app, or not at all.
 */
package app.jalmetra.mods;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum NexusCollectionInstallClassification {
    AUTO_INSTALLABLE,
    NEEDS_PLACEMENT,
    EXTERNAL_MANUAL,
    UNSUPPORTED;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
}
