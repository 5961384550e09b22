package app.jalmetra

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * The screens' coroutines go on in the main thread's queue, as on a device, and off it only
 * inside a `withContext`. The rule's own dispatcher is an unconfined one, under which a coroutine
 * that waited for a call went on in that call's thread, where a dialog composing at that moment
 * missed what it set (the sign-in dialog's failure). Handing the rule a dispatcher of its own
 * does not do: the rule keeps its interceptor beside it, which a `withContext` does not replace,
 * and Room's flows then fail their context check. So the rule's frame clock, through which its
 * coroutines start and resume, hands them to the main thread's queue instead of the unconfined
 * dispatcher, each one, wherever it comes from (the clock asks once, when a coroutine first
 * waits, whether to hand it on at all). Only those that a frame resumes on the main thread, the
 * screens' recomposition among them, go on in place within that frame, as a device's frame runs
 * them: the rule's idle check moves its clock by frames without running the main thread's queue.
 */
fun ComposeContentTestRule.resumeOnMainThread() {
    fun Any.field(name: String) = generateSequence<Class<*>>(javaClass) { it.superclass }
        .firstNotNullOf { type -> type.declaredFields.firstOrNull { it.name == name } }.apply { isAccessible = true }
    fun Any.value(name: String): Any = field(name).get(this)
    val frames = value("environment").value("frameClock").value("frameDeferringInterceptor")
    // True while the clock performs a frame and resumes what waited for it, on the main thread.
    val inFrame = frames.field("isDeferringContinuations")
    frames.field("parentDispatcher").set(frames, object : CoroutineDispatcher() {
        override fun dispatch(context: CoroutineContext, block: Runnable) {
            if (Looper.myLooper() == Looper.getMainLooper() && inFrame.getBoolean(frames)) block.run() else Dispatchers.Main.dispatch(context, block)
        }
    })
}
