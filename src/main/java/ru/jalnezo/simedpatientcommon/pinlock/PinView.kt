/*
 * Renders PIN entry progress purely from its two arguments and holds no state of its own. The
 * caller recomposes it with a longer or shorter currentPin as digits are typed or erased, and the
 * row of dots follows.
 */
package ru.jalnezo.simedpatientcommon.pinlock

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R

/**
 * One dot per PIN digit: the entered digits are filled dots, the rest are outlined.
 */
@Composable
fun PinView(currentPin: String, pinLength: Int) {
    // One resource colour draws both the outline and the fill, so an entered dot differs from an
    // empty one only by its background.
    val color = colorResource(R.color.pinlockTextColor)
    Row(
        modifier = Modifier.padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(20.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The dot count follows pinLength, not currentPin. With pinLength 4 and currentPin "12",
        // indices 0 and 1 are filled and 2 and 3 stay transparent. A currentPin longer than
        // pinLength just fills every dot.
        repeat(pinLength) { index ->
            Box(
                modifier = Modifier
                    .size(16.dp)
                    .border(1.dp, color, CircleShape)
                    .background(if (index < currentPin.length) color else Color.Transparent, CircleShape)
            )
        }
    }
}
