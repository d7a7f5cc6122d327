/*
 * Double-press-to-exit for a top-level screen. A remembered DoubleBackPressGate decides from
 * uptime timestamps whether a back press finishes the activity or only shows the hint toast. The
 * activity is found by unwrapping the composition's context.
 */
package ru.jalnezo.simedpatientcommon.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.SystemClock
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/**
 * Back press handling for a top-level screen: the first press only shows a hint, a second press
 * within two seconds finishes the activity. Compose hands a back press to the most recently
 * composed enabled handler, so a NavHost composed after this one still pops its own entries first.
 */
@Composable
fun ExitAppBackHandler(enabled: Boolean = true) {
    val context = LocalContext.current
    // remember keeps one gate across recompositions, so the first press's timestamp is still there
    // when the second press arrives.
    val exitGate = remember { DoubleBackPressGate() }

    BackHandler(enabled = enabled) {
        // uptimeMillis is monotonic, so changing the device clock cannot open or close the window.
        if (exitGate.onBackPressed(SystemClock.uptimeMillis())) {
            // When no activity is found in the context chain, the press does nothing.
            context.findActivity()?.finish()
        } else {
            Toast.makeText(context, "Нажмите еще раз для выхода", Toast.LENGTH_SHORT).show()
        }
    }
}

/**
 * The timing rule behind [ExitAppBackHandler]: a press counts as the confirming second one when it
 * comes at most [windowMs] after the previous press. Any press outside the window starts a new
 * wait, e.g. presses at 0 and 1500 ms exit, presses at 0 and 2500 ms do not, but a third press at
 * 3000 ms does.
 */
internal class DoubleBackPressGate(private val windowMs: Long = 2000) {
    private var lastPressAt: Long? = null

    /** Returns true when this press, at [now] ms, should exit. */
    fun onBackPressed(now: Long): Boolean {
        val last = lastPressAt
        return if (last != null && now - last <= windowMs) {
            // Clearing the timestamp after an exit makes the next press start a new wait instead
            // of exiting again.
            lastPressAt = null
            true
        } else {
            lastPressAt = now
            false
        }
    }
}

/**
 * Walks the baseContext chain because LocalContext can be a wrapper around the activity rather
 * than the activity itself.
 */
private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
