package ru.jalnezo.simedpatientcommon.mainScreen

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import ru.jalnezo.simedpatientcommon.R

/**
 * contentDescription is null, so accessibility services treat the call icon as decorative.
 */
internal val callIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_baseline_call_24),
        contentDescription = null
    )
}
