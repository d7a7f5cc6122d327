package ru.jalnezo.simedpatientcommon.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import ru.jalnezo.simedpatientcommon.R

/**
 * Close icon on a white circle with a hairline black outline. RoundedCornerShape(50) rounds each
 * corner by half the side, so a square icon becomes a circle. The null description leaves it
 * unannounced.
 */
private val lambda1: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_baseline_close_24),
        contentDescription = null,
        modifier = Modifier
            .border(
                Dp.Hairline,
                Color.Black,
                RoundedCornerShape(50)
            )
            .background(Color.White, RoundedCornerShape(50)),
        tint = Color.Black
    )
}
