/*
 * Draws a centered row of small circular dots, one for each pager page. The dot at the current
 * page gets activeColor and every other dot gets borderColor. Nothing is drawn when there is only
 * one page.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R

@Composable
fun PagerIndication(
    state: PagerState,
    modifier: Modifier = Modifier,
    borderColor: Color = colorResource(R.color.colorBorder),
    activeColor: Color = colorResource(R.color.colorBlackText)
) {
    // With zero or one page nothing is emitted, so no empty row takes up space.
    if (state.pageCount > 1) {
        // The caller's modifier is chained after the full-width sizing, so its padding and other
        // effects apply on top of a row whose dots stay centered across the width.
        Row(
            modifier = Modifier
                .wrapContentHeight()
                .fillMaxWidth()
                .then(modifier),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            repeat(state.pageCount) { iteration ->
                val color = if (state.currentPage == iteration) activeColor else borderColor
                // Padding comes before clip and background, so each 6dp dot keeps a transparent
                // 2dp margin and dots sit 10dp apart center to center.
                Box(
                    modifier = Modifier
                        .padding(2.dp)
                        .clip(CircleShape)
                        .background(color)
                        .size(6.dp)
                )
            }
        }
    }
}
