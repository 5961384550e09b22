package app.jalmetra.theme

/** Imported (custom) themes first. Used for a stable sort, so the existing order is
 *  otherwise kept. */
internal val loadAllLockedComparator =
    compareBy<ThemeManager.Entry> { !it.custom }
