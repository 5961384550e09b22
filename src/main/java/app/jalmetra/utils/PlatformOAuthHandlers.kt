package app.jalmetra.utils

import android.content.Context

import androidx.lifecycle.LifecycleCoroutineScope

import app.jalmetra.service.amazon.AmazonAuthManager
import app.jalmetra.service.amazon.AmazonService
import app.jalmetra.service.epic.EpicAuthManager
import app.jalmetra.service.epic.EpicService
import app.jalmetra.service.gog.GOGAuthManager
import app.jalmetra.service.gog.GOGService

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * Finishes a GOG, Epic or Amazon sign-in with the code that the store's sign-in page handed back:
 * the store's auth manager exchanges it and stores the account, then the store's library is read.
 * Each call runs [onStart] first and [onFinish] last; a refused code or a failed exchange reaches
 * [onError] with its message.
 */
object PlatformOAuthHandlers {
    /** [onSuccess] gets the count of GOG products read into the library (0 while the GOG service is not running). */
    suspend fun handleGogAuthentication(
        context: Context,
        code: String,
        lifecycleScope: LifecycleCoroutineScope,
        onStart: () -> Unit,
        onError: (String?) -> Unit,
        onSuccess: (Int) -> Unit,
        onFinish: () -> Unit,
    ) = handle(onStart, onError, onFinish) {
        GOGAuthManager.authenticateWithCode(context, code).getOrThrow()
        onSuccess(GOGService.refreshLibrary().getOrDefault(0))
    }

    suspend fun handleEpicAuthentication(
        context: Context,
        code: String,
        lifecycleScope: LifecycleCoroutineScope,
        onStart: () -> Unit,
        onError: (String?) -> Unit,
        onSuccess: () -> Unit,
        onFinish: () -> Unit,
    ) = handle(onStart, onError, onFinish) {
        EpicAuthManager.authenticateWithCode(context, code).getOrThrow()
        // In the service's scope: leaving the sign-in screen ends its own scope, not the library's read.
        EpicService.instance?.scope?.launch {
            EpicService.refreshLibrary(context).onFailure { Timber.tag("Epic").w(it, "Epic library could not be read") }
        }
        onSuccess()
    }

    suspend fun handleAmazonAuthentication(
        context: Context,
        code: String,
        lifecycleScope: LifecycleCoroutineScope,
        onStart: () -> Unit,
        onError: (String?) -> Unit,
        onSuccess: () -> Unit,
        onFinish: () -> Unit,
    ) = handle(onStart, onError, onFinish) {
        AmazonAuthManager.authenticateWithCode(context, code).getOrThrow()
        AmazonService.instance?.scope?.launch {
            AmazonService.refreshLibrary().onFailure { Timber.tag("Amazon").w(it, "Amazon library could not be read") }
        }
        onSuccess()
    }

    private inline fun handle(onStart: () -> Unit, onError: (String?) -> Unit, onFinish: () -> Unit, signIn: () -> Unit) {
        onStart()
        try {
            signIn()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            onError(e.message)
        } finally {
            onFinish()
        }
    }
}
