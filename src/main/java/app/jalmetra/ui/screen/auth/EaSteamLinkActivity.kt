/*
 * Shows a web dialog at EaSteamLinkGate.connectionsUrl and reports completion to EaSteamLinkGate;
 * the finished flag limits delivery to one call, whether the dialog is dismissed or the activity
 * finishes another way.
 */
package app.jalmetra.ui.screen.auth

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import app.jalmetra.service.ea.EaSteamLinkGate
import app.jalmetra.theme.ThemeManager
import app.jalmetra.ui.component.dialog.AuthWebViewDialog
import app.jalmetra.ui.theme.PluviaTheme
import timber.log.Timber

class EaSteamLinkActivity : ComponentActivity() {

    /**
     * Set before each deliver call, so the dismiss path and onDestroy cannot both report.
     */
    private var finished = false

    override fun onDestroy() {
        super.onDestroy()
        // Deliver the result if the activity finishes without the dialog having done so.
        if (isFinishing && !finished) {
            finished = true
            EaSteamLinkGate.deliver(true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            PluviaTheme(themeSpec = ThemeManager.activeSpec.collectAsState().value) {
                val onStepComplete = remember(this) {
                    {
                        if (!finished) {
                            finished = true
                            EaSteamLinkGate.deliver(true)
                            // finish() runs after finished is set, so the later onDestroy skips a
                            // second delivery.
                            finish()
                        }
                    }
                }
                // Only the part before the first '?' is logged, leaving query parameters out of
                // the log.
                val onPageLoaded = remember {
                    { url: String ->
                        Timber.i("EA Steam link: %s", url.substringBefore('?'))
                    }
                }

                AuthWebViewDialog(
                    isVisible = true,
                    startUrl = EaSteamLinkGate.connectionsUrl,
                    onDismissRequest = onStepComplete,
                    onPageLoaded = { url, _ -> onPageLoaded(url) },
                )
            }
        }
    }
}
