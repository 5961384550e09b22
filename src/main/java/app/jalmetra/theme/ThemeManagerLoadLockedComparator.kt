package app.jalmetra.theme

import java.io.File

/** Scan order: by file name. */
internal val loadLockedComparator =
    compareBy<File> { it.name }
