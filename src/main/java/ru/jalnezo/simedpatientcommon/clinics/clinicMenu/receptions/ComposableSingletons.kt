/*
 * Holds composable lambdas as single shared instances, each made by composableLambdaInstance so
 * one object is kept rather than a new lambda at every use. They are grouped into nested objects
 * named after the dialogs they serve: payment-method selection and deny-cancel. Each lambda draws
 * exactly one Icon with a null contentDescription, which marks it as decorative so accessibility
 * services skip it.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.foundation.layout.size
import androidx.compose.ui.unit.dp

import ru.jalnezo.simedpatientcommon.R

/**
 * The suppressions cover the backtick property names and the casts of each created lambda to the
 * function type declared for its property.
 */
@Suppress("ObjectPropertyName", "UNCHECKED_CAST")
internal object ComposableSingletons {
    object SelectPaymentMethodDialogKt {
        // Check mark shown inside AnimatedVisibility for the selected payment method
        internal val `lambda-1`: @Composable AnimatedVisibilityScope.() -> Unit =
            composableLambdaInstance(1053517246, false, @Composable { _: AnimatedVisibilityScope ->
                Icon(
                    painter = painterResource(R.drawable.ic_baseline_check_24),
                    contentDescription = null,
                    tint = colorResource(R.color.colorPrimary)
                )
            }) as @Composable AnimatedVisibilityScope.() -> Unit
        /**
         * Question icon fixed at 24dp and tinted with colorDisabled. Unlike lambda-1, it has no
         * AnimatedVisibilityScope receiver.
         */
        internal val `lambda-2`: @Composable () -> Unit =
            composableLambdaInstance(-1820736135, false, @Composable {
                Icon(
                    painterResource(R.drawable.ic_question),
                    contentDescription = null,
                    modifier =
                    Modifier.size(24.dp),
                    tint = colorResource(R.color.colorDisabled)
                )
            }) as @Composable () -> Unit
    }

    object DenyCancelRecordDialogKt {
        /**
         * Call icon tinted with the literal Color.White, so changing the colorWhite resource does
         * not affect it.
         */
        internal val `lambda-1`: @Composable () -> Unit = composableLambdaInstance(1295785697, false, @Composable {
            Icon(
                painterResource(R.drawable.ic_baseline_call_24),
                contentDescription = null,
                tint = Color.White
            )
        }) as @Composable () -> Unit
        /**
         * Icon from the ic_telegram drawable, tinted through the colorWhite resource rather than a
         * fixed Color value.
         */
        internal val `lambda-2`: @Composable () -> Unit = composableLambdaInstance(43683022, false, @Composable {
            Icon(
                painterResource(R.drawable.ic_telegram),
                contentDescription = null,
                tint = colorResource(R.color.colorWhite)
            )
        }) as @Composable () -> Unit
    }
}
