/*
 * The single object is both the dispatcher and the Delay of the composition's effect context. Work
 * resumed off the main thread is posted to the main looper. Delays are timed on one daemon thread
 * whose callback resumes the continuation, and that resume is dispatched back to the main thread
 * through this same dispatcher.
 */
package ru.jalnezo.simedpatientcommon.testing

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Delay
import kotlinx.coroutines.InternalCoroutinesApi
import kotlin.coroutines.CoroutineContext

/**
 * Effect context for `createEmptyComposeRule(effectContext = MainThreadEffects)`: composition coroutines resume
 * on the main thread, as on a device (the test default resumes them on the thread that finished the `withContext`,
 * and navigation or a LiveData write then fails off the main thread). Delays run in real time (Robolectric stops the clock that
 * kotlinx.coroutines' default delay reads, so it is timed here by the JDK).
 */
@OptIn(InternalCoroutinesApi::class)
object MainThreadEffects : CoroutineDispatcher(), Delay {
    /**
     * A daemon thread, so a pending delay never keeps the JVM alive after the tests.
     */
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "effect-delays").apply { isDaemon = true } }

    override fun scheduleResumeAfterDelay(timeMillis: Long, continuation: CancellableContinuation<Unit>) {
        val resume = timer.schedule({ continuation.resume(Unit) }, timeMillis, TimeUnit.MILLISECONDS)
        // Cancelling the coroutine cancels the timer task; false leaves a resume that is already
        // running uninterrupted.
        continuation.invokeOnCancellation { resume.cancel(false) }
    }

    /**
     * On the main thread the block runs at once with no post; from any other thread it is posted.
     */
    override fun isDispatchNeeded(context: CoroutineContext) = Looper.myLooper() != Looper.getMainLooper()

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        // as the test's own interceptor does: state written by the resumed code reaches the composition
        Handler(Looper.getMainLooper()).post { block.run(); Snapshot.sendApplyNotifications() }
    }
}
