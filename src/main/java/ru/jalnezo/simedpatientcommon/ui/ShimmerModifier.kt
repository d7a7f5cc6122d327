/*
 * Modifier for skeleton loading states: it measures the element, animates a gradient's horizontal
 * position across that width without end, and paints the element's background with it.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.IntSize
import ru.jalnezo.simedpatientcommon.R

/**
 * Loading placeholder: fills the element with grey and sweeps a lighter band across it, left to
 * right, once a second. Clip the element first to give the placeholder a shape.
 */
fun Modifier.shimmerEffect(): Modifier = composed {
    // Zero until onSizeChanged reports the first layout; writing it recomposes the modifier, so
    // the animation range and the gradient pick up the real size.
    var size by remember { mutableStateOf(IntSize.Zero) }
    // With width 300 the start point runs from -600 to 600 each second and the gradient spans from
    // there to 300 further right, jumping back to -600 when it ends.
    val transition = rememberInfiniteTransition(label = "shimmer")
    // The band starts one width before the left edge and ends one width past the right one, so it
    // enters and leaves fully.
    val startOffsetX by transition.animateFloat(
        initialValue = -2f * size.width,
        targetValue = 2f * size.width,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "shimmerOffset"
    )

    // The gradient runs diagonally across one width-wide window, lighter in its middle;
    // onSizeChanged sits last, so it reports the element's own size.
    background(
        brush = Brush.linearGradient(
            colors = listOf(
                colorResource(id = R.color.colorLine),
                colorResource(id = R.color.colorBackground),
                colorResource(id = R.color.colorLine),
            ),
            start = Offset(startOffsetX, 0f),
            end = Offset(startOffsetX + size.width, size.height.toFloat())
        )
    ).onSizeChanged { size = it }
}
