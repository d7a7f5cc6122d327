/*
 * Keeps four composable lambdas as shared values, so each use reuses the same instance instead of
 * building a new one. None takes arguments or reads state, so each draws the same fixed icon or
 * text wherever it is placed.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText

internal object `ComposableSingletons$ReceptionRecordInfoKt` {

    /**
     * contentDescription is null, so screen readers say nothing for this icon, and the tint stays
     * white whatever the theme.
     */
    internal val lambda_1: @Composable () -> Unit = @Composable {
        Icon(painter = painterResource(id = R.drawable.ic_baseline_call_24), contentDescription = null, tint = Color.White)
    }

    /**
     * The RowScope receiver means this only fits slots that provide a RowScope, such as a button's
     * content.
     */
    internal val lambda_2: @Composable RowScope.() -> Unit = @Composable {
        Text(text = stringResource(id = R.string.ok), color = colorResource(id = R.color.colorPrimary))
    }

    /**
     * This icon comes from the platform's android.R resources, not the app's R, and keeps the
     * default tint.
     */
    internal val lambda_3: @Composable () -> Unit = @Composable {
        Icon(painter = painterResource(id = android.R.drawable.ic_dialog_info), contentDescription = null)
    }

    /**
     * The hint is a literal rather than a stringResource lookup, unlike the OK label.
     */
    internal val lambda_4: @Composable () -> Unit = @Composable {
        PlaceholderText("Введите отзыв о посещении")
    }
}
