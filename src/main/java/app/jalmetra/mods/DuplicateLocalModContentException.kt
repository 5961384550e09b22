package app.jalmetra.mods

import app.jalmetra.data.ModInstall
import java.io.IOException

/** Content already belongs to a local mod. */
class DuplicateLocalModContentException(
    val existingInstall: ModInstall,
) : IOException()
