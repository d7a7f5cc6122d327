/*
 * Shows a modal bottom sheet holding a title, a centred message, a divider and a single text
 * button. Dismissing the sheet calls onHide, while the button first animates the sheet closed in a
 * coroutine and then calls onAccept. The sheet state and coroutine scope are remembered across
 * recompositions, and BottomSheetPadding ends the column with space above the navigation bar.
 */
package ru.jalnezo.simedpatientcommon.ui

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.R

@Composable
fun ModalBottomSheetWithTextButton(
    title: String,
    message: String,
    acceptText: String,
    onHide: () -> Unit,
    onAccept: () -> Unit,
) {
    // A scope is needed because hide() suspends; the scope is tied to this composition, so leaving
    // it cancels a pending hide.
    val scope = rememberCoroutineScope()
    val sheetState = rememberModalBottomSheetState()

    // The button path never calls onHide directly, so callers receive only onAccept when the
    // button is pressed.
    ModalBottomSheet(
        onDismissRequest = onHide,
        sheetState = sheetState,
        containerColor = colorResource(id = R.color.colorWhite)
    ) {
        // The 10dp spacing applies between every pair of children, so title to message is 10 + 5 +
        // 10 = 25dp.
        Column(
            modifier = Modifier.padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            TextH3(text = title)
            Spacer(modifier = Modifier.height(5.dp))
            PrimaryText(
                text = message,
                textAlign = TextAlign.Center
            )

            HorizontalDivider(
                modifier = Modifier.padding(top = 10.dp),
                thickness = 1.dp,
                color = colorResource(id = R.color.colorLine)
            )
            // invokeOnCompletion runs when the job ends in any way, including cancellation, so
            // onAccept still fires if the hide is interrupted.
            TextButton(
                onClick = {
                    // Hide the sheet first, then report the acceptance
                    scope.launch { sheetState.hide() }.invokeOnCompletion { onAccept() }
                },
            ) {
                Text(
                    text = acceptText,
                    color = colorResource(id = R.color.colorPrimary),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
            }
            // As the last child, its spacers also get the column's 10dp gap before them.
            BottomSheetPadding()
        }

    }
}

/**
 * The space a bottom sheet's content leaves at its bottom: the navigation bar's inset plus a gap,
 * a larger one before Android 11. It emits its spacers straight into the caller's column.
 */
@Composable
fun BottomSheetPadding() {
    // SDK_INT above Q means API level 30 or higher.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) { // Android 11 and above
        Spacer(modifier = Modifier.height(10.dp))
        Spacer(modifier = Modifier.navigationBarsPadding())
    } else {
        Spacer(modifier = Modifier.height(40.dp))
        Spacer(modifier = Modifier.navigationBarsPadding())
    }
}
