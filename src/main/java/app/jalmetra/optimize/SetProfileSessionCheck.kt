/*
 * Reports whether a session run exists for appId, by asking SessionReport.
 */
package app.jalmetra.optimize

import android.content.Context
import app.jalmetra.utils.SessionReport

suspend fun hasSessionRun(context: Context, appId: String): Boolean =
    SessionReport.hasRun(context, appId)
