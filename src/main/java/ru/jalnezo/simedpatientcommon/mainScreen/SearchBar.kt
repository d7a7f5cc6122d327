package ru.jalnezo.simedpatientcommon.mainScreen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.sp
import ru.jalnezo.simedpatientcommon.R

/**
 * Uses colorBlackText, the same colour that tints clearIcon.
 */
internal val searchPlaceholder: @Composable () -> Unit = {
    Text(
        text = "Поиск врача или услуги ...",
        color = colorResource(id = R.color.colorBlackText),
        fontSize = 18.sp,
        fontStyle = FontStyle.Normal,
        fontFamily = FontFamily.SansSerif,
    )
}

/**
 * With a null contentDescription, this icon gives accessibility services no spoken label.
 */
internal val clearIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_baseline_close_24),
        contentDescription = null,
        tint = colorResource(id = R.color.colorBlackText)
    )
}

/**
 * LazyItemScope receiver lets each header be passed directly as item content in a lazy list.
 */
internal val doctorsHeader: @Composable LazyItemScope.() -> Unit = {
    SectionHeader(title = "Врачи")
}

internal val specialtiesHeader: @Composable LazyItemScope.() -> Unit = {
    SectionHeader(title = "Специальности")
}

internal val servicesHeader: @Composable LazyItemScope.() -> Unit = {
    SectionHeader(title = "Услуги")
}
