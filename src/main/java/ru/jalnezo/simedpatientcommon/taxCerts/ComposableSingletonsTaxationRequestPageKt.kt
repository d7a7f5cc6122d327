/*
 * Holds fixed composable pieces for the tax-certificate request form: a label for another
 * taxpayer, the e-mail field's header and placeholder, and a warning banner. None of them takes
 * parameters or reads state beyond colour resources, so each can be stored once as a field and
 * passed into a slot of the form. The receivers differ. The e-mail header runs in a FlowRowScope,
 * so its two texts may wrap onto separate lines when the row is too narrow. The banner runs in an
 * AnimatedVisibilityScope, so it can only be used as the content of an animated-visibility block.
 */
package ru.jalnezo.simedpatientcommon.taxCerts

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.RecordPageHeader
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText

object ComposableSingletonsTaxationRequestPageKt {
    @JvmField
    val otherTaxpayerLabel: @Composable (() -> Unit) = {
        Text("Другой налогоплательщик ...")
    }

    /**
     * E-mail header (not required, so no mark), followed by a bold "(optional)" hint indented 15 dp.
     */
    @JvmField
    val emailHeaderWithOptionalHint: @Composable ((FlowRowScope.() -> Unit)) = {
        RecordPageHeader(4, "Укажите адрес электронной почты")
        Text(
            modifier = Modifier.padding(start = 15.dp),
            text = "(необязательно)", color = colorResource(R.color.colorTextThird),
            fontWeight = FontWeight.Bold
        )
    }

    @JvmField
    val emailPlaceholder: @Composable (() -> Unit) = {
        PlaceholderText("Введите e-mail")
    }

    /**
     * Modifier order matters here. The first 15 dp padding comes before the background and border,
     * so it insets the tinted box from the edges. The padding after the border spaces the content
     * inside the box. The fill is the warning colour at 10% alpha and the border uses it at full
     * strength.
     */
    @JvmField
    val requestAlreadySentBanner: @Composable ((AnimatedVisibilityScope.() -> Unit)) = {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 15.dp)
                .background(
                    colorResource(R.color.colorWarning).copy(alpha = 0.1f),
                    RoundedCornerShape(5.dp)
                )
                .border(1.dp, colorResource(R.color.colorWarning), RoundedCornerShape(5.dp))
                .padding(horizontal = 15.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The null content description marks the icon as decorative, and the text beside it
            // carries the message.
            Icon(
                Icons.Default.Warning,
                contentDescription = null,
                tint = colorResource(R.color.colorWarning)
            )
            Text("Запрос на получение справки уже отправлен")
        }
    }
}
