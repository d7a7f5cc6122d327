package ru.jalnezo.simedpatientcommon.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Create
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R

/**
 * Empty column content, so nothing is drawn inside the column.
 */
private val lambda1: @Composable ColumnScope.() -> Unit = {
}

/**
 * Edit icon fixed at 24 dp and tinted with the primary colour.
 */
private val lambda2: @Composable () -> Unit = {
    Icon(
        Icons.Default.Create,
        null,
        modifier = Modifier.size(24.dp),
        tint = colorResource(R.color.colorPrimary)
    )
}
