/*
 * Composable lambda with a RowScope receiver, matching a button's content slot, that shows a fixed
 * label sized from the default_text_size dimension converted to sp.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.unit.sp
import ru.jalnezo.simedpatientcommon.R

private val serviceSelectionPageButtonText: @Composable (RowScope.() -> Unit) =
    {
        Text(text = "Понятно", fontSize = dimensionResource(id = R.dimen.default_text_size).value.sp)
    }
