package app.jalmetra.powercontrol

import app.jalmetra.PluviaApp
import app.jalmetra.display.JalmeTraDrm
import app.jalmetra.events.AndroidEvent
import com.caltania.winhandler.OnGetProcessInfoListener
import com.caltania.winhandler.ProcessInfo
import com.caltania.winhandler.WinHandler
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import timber.log.Timber

/**
 * Pins the Wine processes of the running container to the container's CPU list,
 * through the winhandler, once the first game content shows.
 */
object ContainerAffinity {
    // A single worker for window-triggered pins, so they do not each spawn a thread.
    private val windowProcessExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "container-affinity-window")
    }

    // The pin awaiting the first real game content event. Only one may be registered at a time.
    private var armed: ((AndroidEvent.GamescopeGameContent) -> Unit)? = null

    // Processes that are never pinned, matched case-insensitively on the trimmed name.
    private val skippedProcesses = setOf(
        "steam.exe",
        "winhandler.exe",
        "services.exe",
        "wineserver",
        "start.exe",
        "wineboot.exe",
        "winedevice.exe",
        "plugplay.exe",
        "svchost.exe",
        "rpcss.exe",
        "conhost.exe",
    )

    /**
     * Arms the container CPU list to be applied, through the winhandler, to every
     * process of the container on the first game content event. mask and wow64Mask
     * are CPU bit masks; a zero mask arms nothing.
     */
    fun arm(winHandler: WinHandler, mask: Int, wow64Mask: Int) {
        // Clears any earlier registration first, so at most one pin is armed.
        disarm()
        if (mask == 0) {
            Timber.tag("ContainerAffinity").i("No container CPU list, nothing to apply")
            return
        }
        val onContent: (AndroidEvent.GamescopeGameContent) -> Unit = {
            armed = null
            // Off the event dispatcher thread: the apply blocks waiting on the
            // winhandler process list.
            Thread({ apply(winHandler, mask, wow64Mask) }, "container-affinity").start()
        }
        armed = onContent
        PluviaApp.events.once<AndroidEvent.GamescopeGameContent, Unit>(onContent)
        Timber.tag("ContainerAffinity")
            .i("Container CPU list armed for the first game content (mask 0x${Integer.toHexString(mask)}, wow64 0x${Integer.toHexString(wow64Mask)})")
        // Content seen during the disarm/register gap would never fire: run inline.
        if (JalmeTraDrm.gameContentSeen) {
            // Unregisters the once-listener before running inline, so the pin cannot also fire
            // later from the event.
            disarm()
            onContent(AndroidEvent.GamescopeGameContent)
        }
    }

    /**
     * Cancels a pending pin.
     */
    fun disarm() {
        armed?.let { PluviaApp.events.off<AndroidEvent.GamescopeGameContent, Unit>(it) }
        armed = null
    }

    private fun apply(winHandler: WinHandler, mask: Int, wow64Mask: Int) {
        var processes: List<ProcessInfo>? = null
        for (attempt in 1..3) {
            // Stops if another winhandler has become active, so a replaced container is never
            // pinned. Three attempts of up to 2000 ms each can block for about six seconds.
            if (WinHandler.getActiveInstance() !== winHandler) return
            processes = listProcesses(winHandler)
            if (processes != null) break
            Timber.tag("ContainerAffinity").w("No process list from the winhandler within 2000 ms (attempt $attempt of 3)")
        }
        if (processes == null) {
            Timber.tag("ContainerAffinity").w("Container CPU list not applied, the winhandler never answered")
            return
        }
        // Checked again because the listing may have taken seconds.
        if (WinHandler.getActiveInstance() !== winHandler) return
        processes.forEach { info ->
            val target = targetMask(info, mask, wow64Mask) ?: return@forEach
            // A process already on the mask needs no pin.
            if (sameMask(info.affinityMask, target)) {
                Timber.tag("ContainerAffinity").d("${info.name} (PID ${info.pid}) already on mask 0x${Integer.toHexString(target)}")
                return@forEach
            }
            winHandler.setProcessAffinity(info.pid, target)
            Timber.tag("ContainerAffinity")
                .i("Applied mask 0x${Integer.toHexString(target)} to ${info.name} (PID ${info.pid}, wow64=${info.wow64Process}, was 0x${Integer.toHexString(info.affinityMask)})")
        }
    }

    /**
     * Applies the configured mask to one newly visible Windows game window. A default
     * wow64 mask is treated as not configured and the plain mask is applied directly;
     * with an explicit wow64 mask, wow64 processes get the wow64 mask.
     */
    fun applyToWindowProcess(winHandler: WinHandler, pid: Int, name: String, mask: Int, wow64Mask: Int) {
        // A non-explicit wow64 mask never needs the wow64 flag, so the pin is applied immediately
        // without listing processes.
        if (!isExplicitWoW64Mask(wow64Mask)) {
            if (mask != 0) {
                winHandler.setProcessAffinity(pid, mask)
            }
            return
        }
        // Off the caller's thread: listProcesses waits up to two seconds.
        windowProcessExecutor.execute {
            var processes: List<ProcessInfo>? = null
            for (attempt in 1..3) {
                if (WinHandler.getActiveInstance() !== winHandler) return@execute
                processes = listProcesses(winHandler)
                if (processes != null) break
            }
            // If the winhandler never answered or the PID is missing, the info is null and the
            // plain mask is used.
            val processInfo = processes?.find { it.pid == pid }
            val target = windowProcessMask(processInfo, mask, wow64Mask) ?: return@execute
            // Rechecked after the wait so a replaced winhandler is not pinned.
            if (WinHandler.getActiveInstance() !== winHandler) return@execute
            winHandler.setProcessAffinity(pid, target)
            Timber.tag("ContainerAffinity").i("Applied mask 0x${Integer.toHexString(target)} to $name (PID $pid, wow64=${processInfo?.wow64Process ?: "unknown"})")
        }
    }

    /**
     * Only configurations that actually restricted wow64 processes are explicit.
     * Zero and the ordinary upper-half default are equivalent "not configured".
     */
    internal fun isExplicitWoW64Mask(mask: Int): Boolean {
        // Only the low 16 CPU bits count, matching sameMask.
        val normalized = mask and 0xFFFF
        if (normalized == 0) return false
        // The core count is inferred from the highest set bit. For example, 0x30 gives 6 cores,
        // whose default is 0x38, so 0x30 counts as explicit. 0xF0 gives 8 cores and equals its
        // default, so it is not explicit.
        val coreCount = 32 - normalized.countLeadingZeroBits()
        return normalized != defaultWoW64Mask(coreCount)
    }

    // The upper half of the first coreCount CPUs.
    internal fun defaultWoW64Mask(coreCount: Int): Int {
        // Worked example: coreCount 8 gives lowerHalf 0x0F and fullMask 0xFF, so the result is
        // 0xF0. With an odd count of 5, lowerHalf is 0x03 and the result is 0x1C, so the middle
        // CPU goes to the upper half.
        val lowerHalf = (1 shl (coreCount / 2)) - 1
        val fullMask = (1 shl coreCount) - 1
        return lowerHalf.inv() and fullMask
    }

    internal fun windowProcessMask(info: ProcessInfo?, mask: Int, wow64Mask: Int): Int? {
        val target = if (info?.wow64Process == true && isExplicitWoW64Mask(wow64Mask)) {
            wow64Mask
        } else {
            mask
        }
        return target.takeIf { it != 0 }
    }

    /**
     * The mask to apply to a process: the wow64 mask for wow64 processes, the plain
     * mask otherwise. Null skips processes that must not be pinned, including the
     * pinned game process while it owns its affinity.
     */
    internal fun targetMask(
        info: ProcessInfo,
        mask: Int,
        wow64Mask: Int,
        pinnedName: String? = PowerManager.pinnedGameProcessName,
        ownsAffinity: Boolean = PowerManager.ownsGameAffinity,
    ): Int? {
        val name = info.name.trim()
        if (name.isEmpty()) return null
        if (skippedProcesses.any { it.equals(name, ignoreCase = true) }) return null
        if (ownsAffinity && pinnedName?.equals(name, ignoreCase = true) == true) {
            return null
        }
        // A zero mask for the process's kind yields null, so the process is left unpinned.
        return (if (info.wow64Process) wow64Mask else mask).takeIf { it != 0 }
    }

    /**
     * Lists every process known to the winhandler. null when it does not answer.
     */
    private fun listProcesses(winHandler: WinHandler): List<ProcessInfo>? {
        val collected = mutableListOf<ProcessInfo>()
        val done = CountDownLatch(1)
        val observer = OnGetProcessInfoListener { index, count, info ->
            synchronized(collected) {
                // A reply starting again at index 0 replaces any partial list, so a repeated
                // listing is not counted twice.
                if (index == 0) collected.clear()
                info?.let(collected::add)
                // A count of zero means an empty process list, which must still release the latch
                // rather than wait for the timeout.
                if (count == 0 || collected.size >= count) done.countDown()
            }
        }
        winHandler.addProcessInfoObserver(observer)
        return try {
            winHandler.listProcesses()
            if (!done.await(2000, TimeUnit.MILLISECONDS)) {
                null
            } else {
                synchronized(collected) { collected.toList() }
            }
        } catch (_: InterruptedException) {
            // Restores the interrupt flag after swallowing the exception, so callers can still see
            // it.
            Thread.currentThread().interrupt()
            null
        } finally {
            // The observer is removed on every path, including timeout and interrupt, so stale
            // listeners do not pile up across retries.
            winHandler.removeProcessInfoObserver(observer)
        }
    }

    // Masks compare on the low 16 CPU bits only.
    internal fun sameMask(a: Int, b: Int): Boolean = a and 0xFFFF == b and 0xFFFF
}
