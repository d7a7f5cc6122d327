package ru.jalnezo.simedpatientcommon.mainScreen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.sp
import ru.jalnezo.simedpatientcommon.R

/**
 * RowScope receiver matches the content slot of Material3 buttons, so this label can be passed
 * directly.
 */
internal val moreButtonContent: @Composable RowScope.() -> Unit = {

    Text(
        text = "Подробнее",
        color = colorResource(id = R.color.colorPrimary),
        fontSize = 18.sp
    )
}
