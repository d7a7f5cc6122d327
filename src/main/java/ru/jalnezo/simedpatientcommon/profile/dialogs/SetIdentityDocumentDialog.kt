/*
 * Shows a modal bottom sheet asking the user to enter identity document details before a contract
 * can be drawn up. The legalPersonMode flag picks the wording: when true, the text refers to the
 * legal representative of a minor, and when false, to the user's own document. Dismissing the
 * sheet calls onHide. Pressing the button first animates the sheet closed and then calls onAccept.
 */
package ru.jalnezo.simedpatientcommon.profile.dialogs

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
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
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.ui.TextH3

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SetIdentityDocumentDialog(
    onHide: () -> Unit = {},
    onAccept: () -> Unit = {},
    legalPersonMode: Boolean = true
) {
    // The scope is needed because sheetState.hide() is a suspend function and cannot be called
    // from the click handler directly. The scope is tied to this composition.
    val scope = rememberCoroutineScope()
    // With skipPartiallyExpanded set to false, the sheet may rest half-open as well as fully
    // expanded.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false)

    // Swiping the sheet down or tapping outside it reaches only onHide, so onAccept is not called
    // on that path.
    ModalBottomSheet(
        onDismissRequest = {
            onHide()
        },
        sheetState = sheetState,
        containerColor = colorResource(id = R.color.colorWhite)
    ) {
        Column(modifier = Modifier.padding(horizontal = 24.dp), verticalArrangement = Arrangement.spacedBy(7.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            TextH3(text = "Оформление договора")

            Spacer(modifier = Modifier.height(5.dp))

            // When legalPersonMode is true (the default), the legal representative wording is
            // shown. The user's own document wording appears only when it is false.
            PrimaryText(text = if (!legalPersonMode) {
                "Для оформления договора необходимо указать сведения о документе, удостоверяющем личность"
            } else {
                "Для оформления договора с несовершеннолетним необходимо указать сведения о документе, удостоверяющем личность законного представителя"
            }, textAlign = TextAlign.Center)

            HorizontalDivider(modifier = Modifier.padding(top = 7.dp), thickness = 1.dp, color = colorResource(id = R.color.colorLine))

            TextButton(
                onClick = {
                    scope
                        .launch { sheetState.hide() }
                        .invokeOnCompletion {
                            onAccept()
                        }
                }
            ) {
                Text(
                    text = if (!legalPersonMode) {
                        "Ввести документ, удостоверяющий личность"
                    } else {
                        "Ввести документ законного представителя"
                    },
                    color = colorResource(id = R.color.colorPrimary),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
            }

            // Devices above API level Q get 7.dp of bottom space, and all others get 40.dp.
            Spacer(modifier = Modifier.height(if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) 7.dp else 40.dp))
            // This spacer takes the height of the navigation bar inset, which keeps the button
            // clear of the system bar.
            Spacer(modifier = Modifier.navigationBarsPadding())
        }
    }
}
