package app.jalmetra.shadercache

import android.content.Context
import android.os.Build
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.jalmetra.service.cloud.CloseSyncTracker
import com.caltania.container.ContainerManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext
import timber.log.Timber
import java.util.concurrent.CancellationException

// Uploads a container's pending shader cache pools outside the session scope, retrying a failed
// upload a few times before it gives up.
class ShaderCacheUploadWorker(context: Context, params: WorkerParameters) :
	CoroutineWorker(context, params) {

	override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
		// Without a container id there is nothing to upload, so the work ends as success rather
		// than retrying.
		val containerId = inputData.getString(KEY_CONTAINER) ?: return@withContext Result.success()
		val closeSync = inputData.getString(KEY_CLOSE_SYNC)
		if (closeSync != null) {
			// Passes this run's job to the tracker under the close-sync key, so it is tied to the
			// run that is uploading.
			CloseSyncTracker.track(closeSync, coroutineContext.job)
		}

		try {
			val container = ContainerManager(applicationContext).getContainerById(containerId)
				?: return@withContext Result.success()
			val changed = FossilizeManager.uploadPending(applicationContext, container)
			when {
				changed -> Result.success()
				// runAttemptCount starts at 0, so with MAX_ATTEMPTS 4 the first three unchanged
				// runs retry and the fourth (count 3, 3 + 1 < 4 is false) gives up.
				runAttemptCount + 1 < MAX_ATTEMPTS -> Result.retry()
				else -> Result.success()
			}
		} catch (e: CancellationException) {
			// Rethrown so a stopped run is not caught by the Throwable branch and reported as
			// success.
			throw e
		} catch (t: Throwable) {
			Timber.tag("Fossilize").w(t, "Shader cache upload failed")
			// A thrown failure is logged and ends the chain; only an unchanged result retries.
			Result.success()
		}
	}

	companion object {
		private const val KEY_CONTAINER = "container"
		private const val KEY_CLOSE_SYNC = "closeSync"
		private const val MAX_ATTEMPTS = 4
		private const val UPLOAD_WORK_PREFIX = "shader-cache-upload-"

		// APPEND_OR_REPLACE queues the upload behind one still pending or running for the same
		// container, and replaces one that failed or was cancelled.
		fun enqueue(context: Context, containerId: String, closeSync: String?) {
			val data = Data.Builder()
				.put(KEY_CONTAINER, containerId)
				.put(KEY_CLOSE_SYNC, closeSync)
				.build()
			val builder = OneTimeWorkRequestBuilder<ShaderCacheUploadWorker>()
				.setInputData(data)
				.setConstraints(
					Constraints.Builder()
						.setRequiredNetworkType(NetworkType.CONNECTED)
						.build(),
				)
			// Expedited on Android 12 and later; runs as normal work when it is out of quota.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				builder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
			}

			WorkManager.getInstance(context)
				.enqueueUniqueWork(
					"$UPLOAD_WORK_PREFIX$containerId",
					ExistingWorkPolicy.APPEND_OR_REPLACE,
					builder.build(),
				)
		}
	}
}
