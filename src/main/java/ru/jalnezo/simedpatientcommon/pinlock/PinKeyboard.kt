/*
 * Draws a numeric keypad for PIN entry: nine digit keys in a three-column grid, then a bottom row
 * with 0 and a backspace key. Each digit key passes its own label string to onPress. Backspace
 * calls onEdit with no argument, so the caller keeps the entered PIN itself. All keys share one
 * unbounded ripple whose radius comes from the screen width.
 */
package ru.jalnezo.simedpatientcommon.pinlock

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ripple
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.jalnezo.simedpatientcommon.R
import kotlin.math.abs

/**
 * Renders a digit as clickable text. The click reports the label, so one shared callback serves
 * every digit.
 */
@Composable
private fun PinButton(
    label: String,
    onClick: (String) -> Unit,
    rippleRadius: Dp,
    modifier: Modifier = Modifier
) {
    // The caller's modifier is chained after the click handler and the padding, so a weight passed
    // in sizes the whole touch target inside the parent row.
    Text(
        text = label,
        modifier = Modifier
            .clickable(
                interactionSource = null,
                indication = ripple(bounded = false, radius = rippleRadius),
                onClick = { onClick(label) }
            )
            .padding(vertical = 10.dp)
            .then(modifier),
        fontSize = 30.sp,
        fontWeight = FontWeight.Normal,
        color = colorResource(id = R.color.pinlockTextColor),
        textAlign = TextAlign.Center
    )
}

@Composable
private fun EditButton(
    onEdit: () -> Unit,
    rippleRadius: Dp,
    modifier: Modifier = Modifier
) {
    // Content is centred so that, when the caller stretches the box to the row height, the icon
    // sits level with the neighbouring digit.
    Box(
        modifier = Modifier
            .clickable(
                interactionSource = null,
                indication = ripple(bounded = false, radius = rippleRadius),
                onClick = onEdit
            )
            .then(modifier),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            painter = painterResource(id = R.drawable.ic_backspace_grey600_24dp),
            contentDescription = null,
            tint = colorResource(id = R.color.pinlockTextColor)
        )
    }
}

@Composable
fun PinKeyboard(
    onPress: (String) -> Unit,
    onEdit: () -> Unit
) {
    // Integer division follows, so a 360 dp wide screen gives a 30 dp ripple radius. The radius is
    // keyed on the width and recomputed only when the width changes, for example on rotation.
    val screenWidthDp = LocalConfiguration.current.screenWidthDp
    // Ripple radius scales with the screen width
    val rippleRadius = remember(screenWidthDp) { (abs(screenWidthDp) / 12).dp }
    // The 15 dp gap between the grid and the bottom row matches the grid's own row spacing.
    Column(verticalArrangement = Arrangement.spacedBy(15.dp)) {
        // With at most three items per row and every key weighted equally, the nine digits wrap
        // into three rows of equal-width cells: 1 to 3, 4 to 6, then 7 to 9.
        FlowRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 0.dp),
            horizontalArrangement = Arrangement.spacedBy(15.dp),
            verticalArrangement = Arrangement.spacedBy(15.dp),
            maxItemsInEachRow = 3
        ) {
            // The index runs from 0 to 8, so the labels run from 1 to 9.
            repeat(9) { index ->
                PinButton(
                    label = (index + 1).toString(),
                    onClick = onPress,
                    rippleRadius = rippleRadius,
                    modifier = Modifier.weight(1f)
                )
            }
        }
        // The minimum intrinsic height gives the backspace box's fillMaxHeight a finite height to
        // fill, which is the height of the 0 key with its padding.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 0.dp)
                .height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // This empty weighted cell takes the first column, leaving the middle and right
            // columns for 0 and backspace.
            Spacer(modifier = Modifier.weight(1f))
            PinButton(
                label = "0",
                onClick = onPress,
                rippleRadius = rippleRadius,
                modifier = Modifier.weight(1f)
            )
            EditButton(
                onEdit = onEdit,
                rippleRadius = rippleRadius,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
            )
        }
    }
}
