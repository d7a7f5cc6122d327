package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import ru.jalnezo.simedpatientcommon.R

/**
 * Back label for the record header row; its colour comes from the colorPrimary resource, so it
 * follows that resource.
 */
private val recordHeaderBackButtonContent: @Composable (RowScope.() -> Unit) =
    {
        Text(
            text = "Назад",
            color = colorResource(id = R.color.colorPrimary),
            fontWeight = FontWeight.Normal,
        )
    }
