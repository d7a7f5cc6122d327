/*
 * Adds a horizontal shake to any modifier. When run becomes true, a coroutine moves a remembered
 * Animatable back and forth between plus and minus the shake distance, eases it back to zero and
 * then calls onDone. An offset modifier reads the animated value during layout.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

@Composable
fun Modifier.shake(
    run: Boolean,
    shakeAmount: Dp = 5.dp,
    durationMs: Int = 750,
    cycles: Int = 5,
    onDone: () -> Unit
): Modifier {
    // Converts the Dp amount to whole pixels for the current density, e.g. 5.dp at density 2 gives
    // 10 px.
    val pxToMove = with(LocalDensity.current) { shakeAmount.toPx() }.roundToInt()
    // Each cycle is two swings, so the defaults give 750 / (5 * 2) = 75 ms per swing; integer
    // division drops any remainder.
    val cycleDurationMs = durationMs / (cycles * 2)
    // Remembered so the current offset survives recompositions while the animation runs.
    val offsetX = remember { Animatable(0f) }

    // Keyed on run, so the effect restarts when run changes, and a change mid-shake cancels the
    // running animation before onDone is reached.
    LaunchedEffect(run) {
        if (!run) return@LaunchedEffect

        // Initial half-cycle move to one side
        offsetX.animateTo(
            targetValue = pxToMove.toFloat(),
            animationSpec = tween(
                durationMillis = cycleDurationMs / 2,
                easing = LinearEasing
            )
        )

        // Regular shakes
        val shakeCount = (cycles - 1).coerceAtLeast(1)
        // With 5 cycles this makes 4 back-and-forth swings of 150 ms. With the defaults the total
        // is 37 + 600 + 150 = 787 ms, a little over durationMs.
        repeat(shakeCount) {
            offsetX.animateTo(
                targetValue = -pxToMove.toFloat(),
                animationSpec = tween(
                    durationMillis = cycleDurationMs,
                    easing = LinearEasing
                )
            )
            offsetX.animateTo(
                targetValue = pxToMove.toFloat(),
                animationSpec = tween(
                    durationMillis = cycleDurationMs,
                    easing = LinearEasing
                )
            )
        }

        // Return to center
        offsetX.animateTo(
            targetValue = 0f,
            animationSpec = tween(
                durationMillis = cycleDurationMs * 2,
                easing = LinearOutSlowInEasing
            )
        )

        // Reached only after the return to center completes. Setting run back to false here lets a
        // later true value start a new shake.
        onDone()
    }

    return this.then(
        Modifier.offset {
            // The lambda form defers the read to placement, so animation frames move the element
            // without recomposition. toInt truncates fractional pixels.
            IntOffset(offsetX.value.toInt(), 0)
        }
    )
}
