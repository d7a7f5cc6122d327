/*
 * Draws one 44 dp star icon whose tint shows whether the star falls within the current rating.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp

import ru.jalnezo.simedpatientcommon.R

@Composable
internal fun RatingStarIcon(
    index: Int,
    rating: Float
) {
    Icon(
        imageVector = Icons.Default.Star,
        contentDescription = null,
        modifier = Modifier.size(44.dp),
        tint = colorResource(
            /* id = */ if (index < rating) R.color.colorPrimary else R.color.colorLine
        )
    )
}
