package ru.jalnezo.simedpatientcommon.mainScreen

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.navigation.TopLevelDestination

/**
 * Drawable comes from TopLevelDestination.WORKERS, so changing that destination's iconId also
 * changes this icon.
 */
internal val workersIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(TopLevelDestination.WORKERS.iconId),
        contentDescription = null,
        modifier = Modifier.size(36.dp),
    )
}

/**
 * Same 36 dp size as workersIcon, with the icon taken from the SERVICES destination.
 */
internal val servicesIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(TopLevelDestination.SERVICES.iconId),
        contentDescription = null,
        modifier = Modifier.size(36.dp),
    )
}
