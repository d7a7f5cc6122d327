/*
 * Draws a promo-style banner card and adds a close step that asks the user a question before
 * reporting the close. Banner builds the card: a title row with a close icon, a message, and an
 * accept button with a tip icon. It holds no state and passes both clicks straight to its
 * callbacks. ClosableBanner wraps Banner and keeps one remembered flag that shows
 * ConfirmationDialog in place of closing at once. It reports the dialog's answer through onClose
 * as a Boolean.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.material3.ExperimentalMaterial3Api
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.utils.ColorUtils

/**
 * The opt-in is needed because LocalMinimumInteractiveComponentEnforcement, used around the close
 * button, is an experimental Material3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Banner(
    title: String,
    message: String,
    buttonText: String,
    onClose: () -> Unit,
    onAccept: () -> Unit
) {
    // The container is transparent so that the gradient drawn by the inner Column is what shows.
    // The shadow uses the same corner radius as the card, so the shadow and the gradient corners
    // line up.
    Card(
        shape = RoundedCornerShape(dimensionResource(R.dimen.default_border_radius)),
        colors = CardDefaults.cardColors(containerColor = Color.Transparent, contentColor = colorResource(id = R.color.colorWhite)),
        modifier = Modifier.shadow(3.dp, shape = RoundedCornerShape(dimensionResource(id = R.dimen.default_border_radius)))) {
        Column(
            modifier = Modifier
                .background(
                    Brush.verticalGradient(
                        listOf(
                            ColorUtils.lightenColor(colorResource(id = R.color.colorPrimary), 0.1f),
                            colorResource(id = R.color.colorPrimary)
                        )
                    ),
                    shape = RoundedCornerShape(dimensionResource(id = R.dimen.default_border_radius))
                )
                .padding(10.dp, 10.dp, 10.dp, 14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // SpaceBetween with the weighted title puts the close button at the far right. The
            // title takes the remaining width and is cut to one line with an ellipsis.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(
                    title,
                    modifier = Modifier.weight(0.9f),
                    fontSize = 17.sp,
                    overflow = TextOverflow.Ellipsis,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1
                )
                // Turning off minimum touch-target enforcement lets the IconButton stay at 32dp
                // instead of being padded out to the larger Material minimum.
                CompositionLocalProvider(LocalMinimumInteractiveComponentEnforcement provides false) {
                    IconButton(
                        onClick = onClose,
                        modifier = Modifier.size(32.dp),
                    ) {
                        Icon(Icons.Default.Close, "Закрыть", tint = Color.White)
                    }
                }
            }
            // minLines = 2 keeps the card at least two lines tall even for a one-line message.
            Text(message, modifier = Modifier.padding(0.dp, 10.dp, 32.dp, 14.dp), fontSize = 15.sp, minLines = 2)
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The button takes 45% of the row's width. SpaceBetween pushes the tip icon to the
                // right edge.
                SecondaryButton(
                    buttonText,
                    modifier = Modifier.fillMaxWidth(0.45f),
                    onClick = onAccept
                )
                Icon(
                    painter = painterResource(id = R.drawable.tip),
                    contentDescription = null,
                    modifier = Modifier.size(32.dp),
                    tint = colorResource(id = R.color.colorWhite)
                )
            }
        }
    }
}

@Composable
fun ClosableBanner(
    title: String,
    message: String,
    buttonText: String,
    onClose: (finishedForever: Boolean) -> Unit,
    onAccept: () -> Unit
) {
    // The flag is held with remember, so it survives recomposition but not recreation of the
    // composition.
    var showConfirmDeclineBannerDialog by remember { mutableStateOf(false) }

    if(showConfirmDeclineBannerDialog) {
        // The first callback reports onClose(false) and the second reports onClose(true); both
        // hide the dialog first. The third only hides it, so the banner stays and the caller hears
        // nothing.
        ConfirmationDialog(
            null,
            "Показывать в дальнейшем данную информацию?",
            null,
            {
                showConfirmDeclineBannerDialog = false
                onClose(false)
            },
            {
                showConfirmDeclineBannerDialog = false
                onClose(true)
            },
            { showConfirmDeclineBannerDialog = false }
        )
    }

    // The banner's close icon only opens the dialog. The caller's onClose fires solely from a
    // dialog choice, never straight from the icon.
    Banner(title, message, buttonText,
        onClose = { showConfirmDeclineBannerDialog = true },
        onAccept = onAccept
    )
}
