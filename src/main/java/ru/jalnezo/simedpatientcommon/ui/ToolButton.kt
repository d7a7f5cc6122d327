/*
 * Shows a clickable icon tinted with the colorPrimary color resource. It draws the vector icon
 * when one is given and otherwise the painter. If neither is passed, the button is empty but still
 * takes clicks.
 */
package ru.jalnezo.simedpatientcommon.ui

import android.annotation.SuppressLint
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R

@SuppressLint("ResourceAsColor")
@Composable
fun ToolButton(
        onClick: () -> Unit,
        iconVector: ImageVector? = null,
        icon: Painter? = null,
        modifier: Modifier = Modifier.size(32.dp),
        enabled: Boolean = true
) {
    // The modifier goes to the Icon and not to the IconButton. Its default size of 32.dp therefore
    // sets the icon's size, not the button's.
    IconButton(onClick = onClick, enabled = enabled) {
        iconVector?.let {
            Icon(
                    iconVector,
                    null,
                    modifier,
                    colorResource(id = R.color.colorPrimary)
            )
        } ?: kotlin.run {
            // This branch runs only when iconVector is null, because the let block above ends in
            // Icon, which returns Unit and never null.
            icon?.let {
                Icon(
                        icon,
                        null,
                        modifier,
                        colorResource(id = R.color.colorPrimary)
                )
            }
        }

    }
}
