/*
 * Shows a dialog saying that a reception record cannot be cancelled in the app, with a phone-call
 * button and an optional Telegram button. DenyCancelRecordDialog builds the captions of the
 * buttons it will show and passes them to calculatePrimaryButtonFontSizeForRow, which returns one
 * font size shared by both buttons. pluralHours supplies the Russian word form for the hour count
 * in the time-limit message. Each button runs its own callback and then onDismiss.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.ui.TextH3

/**
 * Numbers ending in 11 to 14 are checked first and always take "часов"; otherwise the last digit
 * decides, so 21 gives "час", 24 gives "часа" and 12 gives "часов".
 */
private fun pluralHours(hours: Int): String {
    if (hours % 100 in 11..14) return "часов"
    return when (hours % 10) {
        1 -> "час"
        2, 3, 4 -> "часа"
        else -> "часов"
    }
}

/**
 * Each caption gets an equal share of the row: screen width minus sidePadding, minus 34dp and
 * twice the button start padding per caption, divided by the caption count. For example, a 360dp
 * screen, 90dp side padding, two captions and a 24dp start padding give (360 − 90 − 68 − 96) / 2 =
 * 53dp per caption.
 */
@Composable
fun calculatePrimaryButtonFontSizeForRow(
    sidePadding: Dp,
    captions: List<String>,
    minFontSize: TextUnit = 8.sp
): TextUnit {
    val resultCaptions = captions
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val screenWidth = LocalConfiguration.current.screenWidthDp.dp
    // The result is cached by the captions list alone, so it is recomputed only when that list
    // changes by equality.
    return remember(resultCaptions) {
        // With fewer than two captions nothing is measured and the default 14sp is returned.
        if (resultCaptions.size >= 2) {
            val start = ButtonDefaults.ContentPadding.calculateStartPadding(LayoutDirection.Ltr)
            val availableWidth = with(density) {
                screenWidth.toPx() - sidePadding.toPx() -
                    (34.dp * resultCaptions.size).toPx() -
                    (2 * resultCaptions.size * start).toPx()
            } / resultCaptions.size

            // Shrink the font by 10% until every caption fits its share of the row
            var fontSize = 14.sp
            // The size can end up just below minFontSize. With 8sp, the tried sizes are 14, 12.6,
            // 11.34, 10.21, 9.19 and 8.27, and if none fits, 7.44 is returned.
            while (fontSize > minFontSize) {
                val style = TextStyle(fontSize = fontSize, fontWeight = FontWeight.Bold)
                val fits = resultCaptions.all { caption ->
                    val textLayoutResult = textMeasurer.measure(
                        text = caption,
                        style = style
                    )
                    // Both widths are in pixels and the test is strict. On a narrow screen
                    // availableWidth can be negative, and then no size fits.
                    textLayoutResult.size.width < availableWidth
                }
                if (fits) break
                fontSize *= 0.9
            }
            fontSize
        } else {
            14.sp
        }
    }
}

@Composable
fun DenyCancelRecordDialog(
    mode: DenyCancelDialogMode,
    minHours: Int,
    tip: String? = null,
    onDismiss: () -> Unit,
    onPhoneCall: () -> Unit,
    onOpenTelegram: (() -> Unit)? = null,
) {
    val ctx = LocalContext.current
    // These strings are the same resources the buttons show, so the measured text is the drawn
    // text. A new onOpenTelegram lambda instance rebuilds the list.
    val captions = remember(onOpenTelegram) {
        buildList {
            add(ctx.getString(R.string.phone_call))
            if (onOpenTelegram != null) {
                add(ctx.getString(R.string.open_telegram))
            }
        }
    }
    // 90dp equals the horizontal space outside the buttons: 2 × 15dp card padding, 2 × 20dp column
    // padding and the 20dp spacer.
    val fontSize = calculatePrimaryButtonFontSizeForRow(90.dp, captions)

    // Turning off the platform default width lets the card span the screen minus 15dp per side,
    // which the screen-width-based estimate assumes.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Card(
            modifier = Modifier.padding(horizontal = 15.dp),
            shape = AlertDialogDefaults.shape,
            colors = CardDefaults.cardColors(containerColor = Color.White),
        ) {
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                TextH3("Отмена записи")
                // Any other mode shows only the title and the buttons.
                if (mode == DenyCancelDialogMode.Time) {
                    PrimaryText(
                        text = "Отменить запись позднее, чем за $minHours ${pluralHours(minHours)} до приема, через приложение нельзя. Пожалуйста, свяжитесь с нашими администраторами и сообщите об отмене."
                    )
                } else if (mode == DenyCancelDialogMode.Worker) {
                    PrimaryText(
                        text = "Отменить запись к этому врачу через приложение нельзя. Пожалуйста, свяжитесь с нашими администраторами и сообщите об отмене."
                    )
                }

                Row(
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top,
                ) {
                    PrimaryButton(
                        text = stringResource(R.string.phone_call),
                        modifier = if (onOpenTelegram != null) Modifier.weight(1f) else Modifier,
                        icon = {
                            Icon(painter = painterResource(R.drawable.ic_phone), contentDescription = null)
                        },
                        fontSize = fontSize,
                        onClick = {
                            onPhoneCall()
                            onDismiss()
                        },
                    )
                    if (onOpenTelegram != null) {
                        Spacer(Modifier.width(20.dp))
                        PrimaryButton(
                            text = stringResource(R.string.open_telegram),
                            modifier = Modifier.weight(1f),
                            icon = {
                                Icon(painter = painterResource(R.drawable.ic_telegram), contentDescription = null)
                            },
                            fontSize = fontSize,
                            onClick = {
                                onOpenTelegram()
                                onDismiss()
                            },
                        )
                    }
                }
            }
        }
    }
}
