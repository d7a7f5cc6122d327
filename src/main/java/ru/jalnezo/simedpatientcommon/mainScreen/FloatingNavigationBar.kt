/*
 * Draws a floating bottom navigation bar as a rounded, bordered surface holding one button per
 * top-level destination. FloatingNavigationBar walks a fixed list that pairs each destination with
 * its label string. For each pair it builds a NavigationBarButton with an icon taken from the
 * destination's iconId. A tap passes that destination to the caller's navigateTo callback. The bar
 * keeps no state of its own.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.navigation.TopLevelDestination

/**
 * List order sets the left-to-right order of the buttons, with EMR first and FAQ last. Adding a
 * pair adds a button, and every button shares the row width equally.
 */
private val bottomBarDestinations = listOf(
    R.string.bottom_bar_nav_emr to TopLevelDestination.EMR,
    R.string.bottom_bar_nav_profile to TopLevelDestination.PROFILE,
    R.string.bottom_bar_nav_receptions to TopLevelDestination.RECEPTIONS,
    R.string.bottom_bar_nav_faq to TopLevelDestination.FAQ
)

/**
 * Shows an icon above a centred label, both tinted colorPrimary. The whole padded column is the
 * click target.
 */
@Composable
fun NavigationBarButton(
    labelRes: Int,
    iconId: Int,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Because clickable comes before padding, the 10dp padding is also clickable. The caller's
    // modifier is applied last, which is how the row's weight reaches this column.
    Column(
        modifier = Modifier
            .clickable(onClick = onClick)
            .padding(10.dp)
            .then(modifier),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The content description is null, so the Text below is the only label.
        Icon(
            painter = painterResource(iconId),
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = colorResource(R.color.colorPrimary),
        )
        Spacer(modifier = Modifier.height(5.dp))
        Text(
            text = stringResource(labelRes),
            color = colorResource(R.color.colorPrimary),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

@Composable
fun FloatingNavigationBar(
    navigateTo: (TopLevelDestination) -> Unit,
) {
    // The border and the rounded corners share the colour and radius resources used by buttons
    // elsewhere.
    Surface(
        modifier = Modifier.padding(horizontal = 15.dp),
        shape = RoundedCornerShape(dimensionResource(R.dimen.button_border_radius)),
        color = colorResource(R.color.colorWhite),
        border = BorderStroke(2.dp, colorResource(R.color.colorPrimary)),
        tonalElevation = 5.dp,
        shadowElevation = 5.dp,
    ) {
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Each button gets weight 1f, so four buttons each take a quarter of the row.
            bottomBarDestinations.forEach { (labelRes, destination) ->
                NavigationBarButton(
                    labelRes = labelRes,
                    iconId = destination.iconId,
                    modifier = Modifier.weight(1f),
                    onClick = { navigateTo(destination) },
                )
            }
        }
    }
}
