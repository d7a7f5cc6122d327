/*
 * Shows a modal bottom sheet where the user picks how to pay for a reception: pay now, pay later,
 * or by DMS when that row is shown. SelectPaymentMethodDialog builds one row per method through
 * the PaymentMethod overload, which turns a method's title and icon into a text-and-icon row.
 * Tapping a row updates a local selection so its check mark fades in. After a short pause the
 * dialog reports the choice, hides the sheet and calls onDismiss. Disabled rows ignore taps and,
 * when given helper text, show an info button that opens a tooltip explaining why.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions

import android.os.Build
import androidx.annotation.DrawableRes
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RichTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.models.PaymentMethod

/**
 * Draws one selectable row: a leading icon and a label, then a spacer that pushes the check mark
 * and the optional info button to the trailing edge.
 */
@Composable
private fun PaymentMethodCheckbox(
    text: String,
    @DrawableRes icon: Int,
    enabled: Boolean = true,
    checked: Boolean = false,
    disabledHelperTitle: String? = null,
    disabledHelperText: String? = null,
    onClick: () -> Unit
) {
    // isPersistent keeps the tooltip open until the user dismisses it instead of hiding it after a
    // timeout; show() suspends, so it is launched in scope.
    val tooltipState = rememberTooltipState(isPersistent = true)
    val scope = rememberCoroutineScope()
    // True only for a disabled row with helper text; it switches the row to 5dp top and bottom
    // padding instead of 20dp, since that row also carries the trailing IconButton.
    val needShowTooltip = !enabled && disabledHelperText != null

    Row(
        modifier = Modifier
            .let {
                // Only an enabled row gets clickable, so a disabled row has no ripple and never
                // calls onClick, while its info button stays tappable.
                if (enabled) {
                    return@let it.clickable(onClick = onClick)
                } else {
                    return@let it
                }
            }
            .fillMaxWidth()
            .padding(
                start = if (needShowTooltip) 15.dp else 15.dp,
                top = if (needShowTooltip) 5.dp else 20.dp,
                end = if (needShowTooltip) 5.dp else 15.dp,
                bottom = if (needShowTooltip) 5.dp else 20.dp
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painter = painterResource(id = icon),
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = if (enabled) {
                colorResource(id = R.color.colorPrimary)
            } else {
                colorResource(id = R.color.colorDisabled)
            }
        )
        Spacer(modifier = Modifier.width(15.dp))
        Text(
            text,
            color = if (enabled) {
                colorResource(id = R.color.colorBlackText)
            } else {
                colorResource(id = R.color.colorDisabled)
            },
            fontSize = 15.sp
        )

        // The weighted spacer takes all width left in the Row, so the check mark and info button
        // sit at the end whatever the label length.
        Spacer(modifier = Modifier.weight(0.9f))

        AnimatedVisibility(
            checked,
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            Icon(
                painter = painterResource(id = R.drawable.ic_check_small),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = colorResource(id = R.color.colorPrimary)
            )
        }


        // Same condition as needShowTooltip; a null disabledHelperTitle maps to a null title slot,
        // so the tooltip then shows only its text.
        if (!enabled && disabledHelperText != null) {
            TooltipBox(
                positionProvider = TooltipDefaults.rememberRichTooltipPositionProvider(),
                tooltip = {
                    RichTooltip(
                        title = disabledHelperTitle?.let { { Text(it) } },
                        colors = TooltipDefaults.richTooltipColors(containerColor = colorResource(id = R.color.colorBackgroundGray)),
                        text = {
                            Text(disabledHelperText)
                        }
                    )
                },
                state = tooltipState
            ) {
                // The tooltip opens only when the info icon is tapped, not when the disabled row
                // itself is tapped.
                IconButton(onClick = { scope.launch { tooltipState.show() } }) {
                    Icon(
                        painter = painterResource(id = R.drawable.ic_alert_circle_outlined),
                        contentDescription = null,
                        modifier = Modifier
                            .size(24.dp),
                        tint = colorResource(id = R.color.colorPrimary)
                    )
                }
            }
        }
    }
}

/**
 * Overload for a PaymentMethod: uses the method's title, falls back to ic_card when the method has
 * no icon, and hands the method back through onClick so the caller learns which row was tapped.
 */
@Composable
private fun PaymentMethodCheckbox(
    method: PaymentMethod,
    enabled: Boolean = true,
    checked: Boolean = false,
    disabledHelperTitle: String? = null,
    disabledHelperText: String? = null,
    onClick: (PaymentMethod) -> Unit
) {
    val text = method.title
    val icon = method.icon ?: R.drawable.ic_card

    PaymentMethodCheckbox(
        text = text,
        icon = icon,
        enabled = enabled,
        checked = checked,
        disabledHelperTitle = disabledHelperTitle,
        disabledHelperText = disabledHelperText
    ) {
        onClick(method)
    }
}

/**
 * isOnlinePaymentEnabled gates PayNow, isPrepaidOnly disables PayLater, showDMSPaymentMethod
 * decides whether the DMS row exists at all, and isDMSPaymentEnabled whether that row can be
 * tapped.
 */
@Composable
fun SelectPaymentMethodDialog(
    isOnlinePaymentEnabled: Boolean,
    isPrepaidOnly: Boolean,
    showDMSPaymentMethod: Boolean,
    isDMSPaymentEnabled: Boolean,
    onDismiss: () -> Unit,
    selectedPaymentMethod: PaymentMethod,
    onSelectPaymentMethod: (PaymentMethod) -> Unit
) {
    val sheetState = rememberModalBottomSheetState()
    val scope = rememberCoroutineScope()


    // Keyed on selectedPaymentMethod, so a new value from the caller resets the local selection;
    // otherwise it survives recomposition and holds the user's tap until the caller is told.
    var currentSelection by remember(selectedPaymentMethod) {
        mutableStateOf(selectedPaymentMethod)
    }

    // A swipe or scrim tap first animates the sheet closed and only then calls onDismiss, so the
    // caller removes the sheet after the hide finishes.
    ModalBottomSheet(
        onDismissRequest = {
            scope.launch {
                sheetState.hide()
                onDismiss()
            }
        },
        sheetState = sheetState,
        containerColor = colorResource(id = R.color.colorWhite),
        contentColor = colorResource(id = R.color.colorBlackText),
    ) {
        Text("Cпособ оплаты",
            modifier = Modifier.padding(horizontal = 15.dp),
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(10.dp))

        // Example: with PayNow selected, tapping PayLater sets currentSelection at once so the
        // check moves, waits 500 ms so the change is seen, then calls
        // onSelectPaymentMethod(PayLater), hides the sheet and calls onDismiss.
        val onSelect: (PaymentMethod) -> Unit = { newSelection ->
            currentSelection = newSelection
            scope.launch {
                delay(500)
                onSelectPaymentMethod(newSelection)
                sheetState.hide()
                onDismiss()
            }
        }

        // No helper text is passed here, so when online payment is off this row is only greyed
        // out, with no info button.
        PaymentMethodCheckbox(
            PaymentMethod.PayNow,
            enabled = isOnlinePaymentEnabled,
            checked = currentSelection == PaymentMethod.PayNow
        ) {
            onSelect(PaymentMethod.PayNow)
        }
        PaymentMethodCheckbox(
            PaymentMethod.PayLater,
            enabled = !isPrepaidOnly,
            checked = currentSelection == PaymentMethod.PayLater,
            disabledHelperTitle = "Оплата в клинике недоступна",
            disabledHelperText = "Запись к выбранному врачу возможна только при условии предоплаты"
        ) {
            onSelect(PaymentMethod.PayLater)
        }

        // When this is false no DMS row is drawn; if currentSelection is PayByDMS, none of the
        // visible rows then shows a check.
        if (showDMSPaymentMethod) {
            PaymentMethodCheckbox(
                PaymentMethod.PayByDMS,
                enabled = isDMSPaymentEnabled,
                checked = currentSelection == PaymentMethod.PayByDMS,
                disabledHelperTitle = "Оплата за счёт ДМС недоступна",
                disabledHelperText = "Укажите данные полиса ДМС в своём профиле, чтобы выбрать этот способ оплаты"
            ) {
                onSelect(PaymentMethod.PayByDMS)
            }
        }

        // Extra bottom gap of 40dp when SDK_INT is above 29 and 65dp otherwise, followed by a
        // spacer sized to the navigation bar inset.
        Spacer(modifier = Modifier.height( if (Build.VERSION.SDK_INT > 29) 40.dp else 65.dp))
        Spacer(
            modifier = Modifier.navigationBarsPadding()
        )
    }
}
