/*
 * Confidence levels for installing a mod archive, from high down to cases that need post-install,
 * placement or manual root review.
 */
package app.jalmetra.mods;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ModArchiveInstallConfidence {
    HIGH,
    POST_INSTALL_REVIEW,
    REVIEW_PLACEMENT,
    MANUAL_ROOT_REVIEW;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
}
