package ru.jalnezo.simedpatientcommon.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.ui.TextH3

/**
 * The RowScope receiver fits a button's content slot, and the label reads "ДА".
 */
private val lambda1: @Composable RowScope.() -> Unit = {
    Text(text = "ДА")
}

private val lambda2: @Composable RowScope.() -> Unit = {
    Text(text = "НЕТ")
}

/**
 * Title text for the profile deletion prompt.
 */
private val lambda3: @Composable () -> Unit = {
    TextH3("Удаление профиля")
}

/**
 * Exit icon enlarged to 36 dp and tinted with the primary colour.
 */
private val lambda4: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_baseline_exit_to_app_24),
        contentDescription = null,
        modifier = Modifier.size(36.dp),
        tint = colorResource(R.color.colorPrimary)
    )
}

/**
 * The white tint only shows against a darker background behind the icon.
 */
private val lambda5: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_baseline_add_24),
        contentDescription = null,
        tint = colorResource(id = R.color.colorWhite)
    )
}
