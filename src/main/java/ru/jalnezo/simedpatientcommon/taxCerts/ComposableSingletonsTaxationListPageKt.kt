/*
 * Keeps one cached label composable that shows the period caption in the secondary text colour.
 */
package ru.jalnezo.simedpatientcommon.taxCerts

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import ru.jalnezo.simedpatientcommon.R

object ComposableSingletonsTaxationListPageKt {
    @JvmField
    val periodLabel: @Composable (() -> Unit) = {
        Text("Период", color = colorResource(R.color.colorTextSecondary))
    }
}
