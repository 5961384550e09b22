package app.jalmetra.ui.component.dialog

import app.jalmetra.mods.ModInstallPlan
import app.jalmetra.mods.ModTargetResolver
import java.io.File

/** Inspects the targets of [plan] against the given game [roots]. */
internal fun inspectAmbiguousTargets(
    plan: ModInstallPlan,
    roots: List<File>,
) = ModTargetResolver.inspectPlan(plan, roots)
