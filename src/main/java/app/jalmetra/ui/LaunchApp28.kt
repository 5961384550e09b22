/*
 * Adapts a MainViewModel into a (Context, String) function that passes both arguments straight to
 * its launchApp.
 */
package app.jalmetra.ui

import android.content.Context

import app.jalmetra.ui.model.MainViewModel

private class LaunchApp28(private val receiver: MainViewModel) : Function2<Context, String, Unit> {
    override fun invoke(context: Context, appId: String) {
        receiver.launchApp(context, appId)
    }
}
