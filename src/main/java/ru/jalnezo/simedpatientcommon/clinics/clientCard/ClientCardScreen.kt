/*
 * Shows the client card of the active patient as a navigation destination. It is a scrollable
 * column with a title, the card with its barcode and a clinic-specific picture supplied by the
 * caller. The patient comes from a UserDataViewModel scoped to the activity, so all screens of
 * that activity see the same active patient. Card data lives in a remembered map keyed by patient
 * id. The cached card is shown at once while loadClientCard fetches fresh data into the same
 * state.
 */
package ru.jalnezo.simedpatientcommon.clinics.clientCard

import androidx.activity.ComponentActivity
import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.api.responses.GetClientCardInfoResponse
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.mainScreen.ClientCard
import ru.jalnezo.simedpatientcommon.mainScreen.loadClientCard
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.ui.TextH1

/**
 * Карта клиента активного пациента; bonusCard is the clinic's own card picture.
 */
fun NavGraphBuilder.ClientCardScreen(bonusCard: @Composable (UserDataModel) -> Unit) {
    // BarcodeRoute opens the page, and the caller's bonusCard composable is passed through
    // unchanged.
    composable<BarcodeRoute> {
        ClientCardPage(bonusCard)
    }
}

@Composable
fun ClientCardPage(bonusCard: @Composable (UserDataModel) -> Unit) {
    // The cast needs the composition to run inside a ComponentActivity. Using the activity as the
    // view model owner shares UserDataViewModel with other screens instead of scoping it to this
    // destination.
    val activity = LocalContext.current as ComponentActivity
    val userModel = viewModel<UserDataViewModel>(activity)
    val activeUser by userModel.activeUser.collectAsState()
    // The cache and the card are remembered only for this composition, so both are lost when the
    // page leaves the composition. While the page stays, switching back to a patient seen before
    // shows that patient's last card at once.
    val cache = remember { mutableStateMapOf<Int, GetClientCardInfoResponse?>() }
    val card = remember { mutableStateOf<GetClientCardInfoResponse?>(null) }

    // Keyed by activeUser, so a change of patient cancels the running load and starts a new one.
    // For a patient not yet in the cache, card becomes null first, so the previous patient's card
    // is not shown meanwhile.
    LaunchedEffect(activeUser) {
        activeUser?.let {
            card.value = cache[it.PatientId]
            loadClientCard(userModel, it, card, cache)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 15.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(11.dp),
    ) {
        TextH1(stringResource(R.string.nav_card))
        val user = activeUser
        // With no active patient, only a notice is shown and bonusCard is not called.
        if (user == null) {
            PrimaryText(stringResource(R.string.no_user_data))
        } else {
            // onUserSelect does nothing here. The barcode is asked for on each recomposition,
            // unlike ImageClientCardView, which remembers it per patient.
            ClientCard(
                user = user,
                data = card.value,
                onUserSelect = {},
                barcode = userModel.getUserBarcode(user.PatientId),
            )
            bonusCard(user)
        }
    }
}

/**
 * The clinic's card picture with the patient's name and card number written on it.
 */
@Composable
fun ImageClientCardView(user: UserDataModel, @DrawableRes image: Int) {
    val activity = LocalContext.current as ComponentActivity
    val userModel = viewModel<UserDataViewModel>(activity)
    // Remembered per PatientId, so getUserBarcode runs again only when a different patient is
    // passed in.
    val barcode = remember(user.PatientId) { userModel.getUserBarcode(user.PatientId) }
    Box(modifier = Modifier.fillMaxWidth()) {
        Image(
            painter = painterResource(image),
            contentDescription = null,
            modifier = Modifier.fillMaxWidth(),
            contentScale = ContentScale.FillWidth
        )
        // Aligned to the bottom-left corner of the Box with 16 dp padding, the barcode and name
        // are drawn in white over the picture.
        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(barcode, color = Color.White, fontFamily = FontFamily.Monospace, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(user.FIO(), color = Color.White, fontSize = 14.sp)
        }
    }
}
