/*
 * Colour helpers; lightenColor blends a colour toward white with Compose's lerp, so a fraction of
 * 0.5 lands halfway between the two.
 */
package ru.jalnezo.simedpatientcommon.utils

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

object ColorUtils {

    /** The colour moved towards white by [fraction] (0 keeps it, 1 gives white). */
    fun lightenColor(color: Color, fraction: Float): Color = lerp(color, Color.White, fraction)
}
