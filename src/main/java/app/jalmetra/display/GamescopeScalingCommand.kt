/*
 * Runs the payload's scaling-mode helper as a child process, passing the mode's integer value, and
 * waits up to three seconds for it to exit.
 */
package app.jalmetra.display

import java.io.File
import java.util.concurrent.TimeUnit

import timber.log.Timber

/**
 * Changes gamescope's scaling mode by spawning the bundled
 * `bin/gn-scaling-mode` helper with the mode's value.
 *
 * Synchronous spawn-and-wait. Returns the helper's exit code, -2 if the
 * helper is missing, -3 if spawning fails and -4 on timeout.
 */
object GamescopeScalingCommand {

    fun apply(
        gamescopeDir: File,
        x11DisplayPath: File,
        mode: GamescopeScalingMode,
    ): Int {
        val binary = File(gamescopeDir, "bin/gn-scaling-mode")
        if (!binary.isFile) {
            Timber.w("GamescopeScalingCommand: %s missing", binary.absolutePath)
            return -2
        }
        return runCatching {
            val pb = ProcessBuilder(listOf(binary.absolutePath, mode.value.toString()))
                .redirectErrorStream(true)
            // The helper loads shared libraries from the payload's lib directory and gets the X11
            // display path through GAMESCOPE_X11_DISPLAY; DISPLAY is fixed to :0.
            pb.environment()["LD_LIBRARY_PATH"] = File(gamescopeDir, "lib").absolutePath
            pb.environment()["GAMESCOPE_X11_DISPLAY"] = x11DisplayPath.absolutePath
            pb.environment()["DISPLAY"] = ":0"
            val proc = pb.start()
            // On timeout the process is killed forcibly and its output is never read.
            val finished = proc.waitFor(3000, TimeUnit.MILLISECONDS)
            if (!finished) {
                proc.destroyForcibly()
                Timber.w("GamescopeScalingCommand: '%s' timed out", mode.id)
                return@runCatching -4
            }
            // Stderr is merged into stdout, so the logged output includes error text; it is read
            // only after the process has exited.
            val output = proc.inputStream.bufferedReader().use { it.readText() }.trim()
            val rc = proc.exitValue()
            if (rc == 0) Timber.i("GamescopeScalingCommand: applied '%s' (rc=0) %s", mode.id, output)
            else Timber.w("GamescopeScalingCommand: '%s' failed (rc=%d) %s", mode.id, rc, output)
            rc
        }.onFailure {
            Timber.w(it, "GamescopeScalingCommand: spawn failed")
        }.getOrElse { -3 }
    }
}
