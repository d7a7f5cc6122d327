/*
 * Builds the screen for requesting a tax certificate, where the user picks a payer, a patient, a
 * year and an email address, then submits. All form state lives in TaxationRequestViewModel: the
 * screen collects its flows for display and sends every selection back through its setters.
 * Submitting calls requestCertificate, and changes to status turn into toasts; on success, onDone
 * gets the chosen patient and year. When the view model sets setIdForUser, a dialog leads to the
 * identity-document editor. A result listener there sets a continue flag and navigates back, and
 * an effect on that flag calls requestCertificate again.
 */
package ru.jalnezo.simedpatientcommon.taxCerts

import android.os.Build
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.ui.platform.LocalContext
import java.util.Calendar
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.RecordPageHeader
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.IdentityDocumentViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.ui.DropdownMenu
import ru.jalnezo.simedpatientcommon.ui.PageHeader
import ru.jalnezo.simedpatientcommon.ui.InfoText
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.TextEdit

/**
 * yearCount sets how many year options are offered. onDone gets the patient and the year, or 0
 * when the year text is not an integer.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
internal fun TaxationRequestPage(
    yearCount: Int = 4,
    navigateToEditIdentityDoc: () -> Unit,
    navigateBack: () -> Unit,
    onDone: (UserDataModel?, Int) -> Unit,
) {
    // The cast throws ClassCastException when the composition's context is not a
    // ComponentActivity. Using the activity as owner makes viewModel return the same instances to
    // every screen that uses this owner, so the form survives the trip to the identity-document
    // editor and back.
    val activity = LocalContext.current as ComponentActivity
    val taxationViewModel: TaxationRequestViewModel = viewModel(viewModelStoreOwner = activity)
    val usersViewModel: UserDataViewModel = viewModel(viewModelStoreOwner = activity)
    val identityDocViewModel: IdentityDocumentViewModel = viewModel(viewModelStoreOwner = activity)

    // Each collectAsState call recomposes the screen when its flow changes, so the fields and
    // dropdowns always show the view model's current values.
    val users by usersViewModel.users.collectAsState()
    val payer by taxationViewModel.payer.collectAsState()
    val patient by taxationViewModel.patient.collectAsState()
    val year by taxationViewModel.year.collectAsState()
    val email by taxationViewModel.email.collectAsState()
    val isSending by taxationViewModel.isSending.collectAsState()
    val status by taxationViewModel.status.collectAsState()
    val hasActiveRequest by taxationViewModel.hasActiveRequest.collectAsState()

    // The last yearCount years, newest first
    val yearOptions = remember {
        // remember has no keys, so the list is built once per composition. A later yearCount
        // change or a new calendar year is not picked up until the screen leaves and re-enters
        // composition. With current year Y and yearCount 4, the list is Y, Y-1, Y-2, Y-3; a
        // yearCount of 0 gives an empty list.
        val currentYear = Calendar.getInstance().get(Calendar.YEAR)
        buildList(yearCount) {
            for (index in 0 until yearCount) {
                add((currentYear - index).toString())
            }
        }
    }
    // The state holder itself is kept, not delegated, so reads and writes go through .value.
    var showAddPayerDialog = remember { mutableStateOf(false) }

    val setIdForUser by taxationViewModel.setIdForUser.collectAsState()
    val setIdForPayer by taxationViewModel.setIdForPayer.collectAsState()
    val isContinueRequest by taxationViewModel.isContinueRequest.collectAsState()
    // Restarts whenever isContinueRequest changes value, but only a true value re-sends the
    // request. This is the step that resumes submission after a successful identity-document edit.
    LaunchedEffect(isContinueRequest) {
        if (isContinueRequest)
            taxationViewModel.requestCertificate()
    }
    // Runs once for each new status value; a status equal to the previous one does not restart it.
    // Statuses other than Error and Success are ignored.
    LaunchedEffect(status) {
        if (status == ActionStatus.Error) {
            activity.runOnUiThread {
                Toast.makeText(
                    activity,
                    "Не удалось отправить запрос на оформление справки",
                    Toast.LENGTH_LONG
                ).show()
            }
        } else if (status == ActionStatus.Success) {
            // patient and year are copied before the UI-thread lambda, so onDone gets the values
            // this effect was launched with. For example, a year of "abc" or "" becomes 0.
            val patientSnapshot = patient
            val yearSnapshot = year.toIntOrNull() ?: 0
            activity.runOnUiThread {
                Toast.makeText(
                    activity,
                    "Запрос на оформление справки отправлен",
                    Toast.LENGTH_LONG
                ).show()
                onDone(patientSnapshot, yearSnapshot)
            }
        }
    }

    // The sheet stays open while the flag is true. Both dismissal and a completed AddPayer
    // callback clear it.
    if (showAddPayerDialog.value)
        ModalBottomSheet(
            onDismissRequest = { showAddPayerDialog.value = false },
            sheetState = rememberModalBottomSheetState(true),
            containerColor = Color.White,
        ) {
            // The new payer's person, document and INN go into the view model as three separate
            // setter calls. The sheet closes first. This setPayer call leaves out the second
            // argument that the registered-user dropdown passes as true.
            AddPayer { _payer, _document, inn ->
                showAddPayerDialog.value = false
                taxationViewModel.setPayer(_payer)
                taxationViewModel.setPayerDoc(_document)
                taxationViewModel.setPayerInn(inn)
            }
            // Adds 15 dp of bottom space on SDK levels above 29 and 40 dp on 29 and below, before
            // the navigation-bar inset.
            Spacer(modifier = Modifier.height(if (Build.VERSION.SDK_INT > 29) 15.dp else 40.dp))
            Spacer(modifier = Modifier.navigationBarsPadding())
        }

    // A positive setIdForUser shows the dialog and is passed to identityDocViewModel as the user
    // to edit. setIdForPayer goes positionally as the dialog's third argument.
    if (setIdForUser > 0) {
        TaxationIdentityDocumentDialog(
            onHide = { taxationViewModel.hideSetIdDocDialog() },
            onAccept = {
                identityDocViewModel.setCurrentUser(setIdForUser)
                identityDocViewModel.setIdentityDocumentResultListener { documentStatus ->
                    if (documentStatus == ActionStatus.Success) {
                        // Only a Success result sets the continue flag and returns here. Any other
                        // status leaves the user on the editor. The listener is registered before
                        // navigateToEditIdentityDoc, and the dialog is hidden first so it does not
                        // reappear on return.
                        taxationViewModel.setContinueRequestCertificate(true)
                        activity.runOnUiThread {
                            navigateBack()
                        }
                    }
                }
                taxationViewModel.hideSetIdDocDialog()
                navigateToEditIdentityDoc()
            },
            setIdForPayer,
        )
    }

    // The column scrolls vertically, so the form stays reachable on short screens or with the
    // keyboard open.
    Column(
        modifier = Modifier
            .fillMaxHeight()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        PageHeader("Оформление справки для ФНС")

        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.padding(top = 10.dp)
        ) {
            // The numbered RecordPageHeader calls mark the four form steps in order: payer,
            // patient, year and email.
            RecordPageHeader(1, "Выберите налогоплательщика")
            InfoText(
                text = "Можно указать данные пользователя," +
                        " не зарегистрированного в приложении",
                modifier = Modifier.padding(start = 15.dp, end = 15.dp, top = 10.dp)
            )
        }

        // The content lambda gets closeDropdown. Each item sets its value and then closes the
        // menu. Registered users are passed to setPayer with true as the second argument.
        DropdownMenu(
            selected = payer?.FIO() ?: "",
            invite = "Выберите налогоплательщика",
            modifier = Modifier.padding(horizontal = 15.dp),
        ) { closeDropdown ->
            users.forEach { user ->
                DropdownMenuItem(
                    text = { Text(text = user.FIO(), fontWeight = FontWeight.Normal) },
                    onClick = {
                        taxationViewModel.setPayer(user, true)
                        closeDropdown()
                    },
                    modifier = Modifier.background(Color.White)
                )
            }
            // The last item closes the menu before opening the add-payer sheet, so the two
            // overlays do not show together.
            DropdownMenuItem(
                text = {
                    Text(
                        text = "Зарегистрировать нового плательщика",
                        fontWeight = FontWeight.Normal,
                        fontStyle = FontStyle.Normal
                    )
                },
                onClick = {
                    closeDropdown()
                    showAddPayerDialog.value = true
                },
                modifier = Modifier.background(Color.White)
            )
        }

        // Only registered users can be chosen as the patient; this menu has no option to add
        // someone new.
        RecordPageHeader(2, "Выберите пациента")
        DropdownMenu(
            selected = patient?.FIO() ?: "",
            invite = "Выберите пациента",
            modifier = Modifier.padding(horizontal = 15.dp),
        ) { closeDropdown ->
            users.forEach { user ->
                DropdownMenuItem(
                    text = { Text(text = user.FIO(), fontWeight = FontWeight.Normal) },
                    onClick = {
                        taxationViewModel.setPatient(user)
                        closeDropdown()
                    },
                    modifier = Modifier.background(Color.White)
                )
            }
        }

        RecordPageHeader(3, "Выберите год, за который оформляется справка")
        // Offers only the precomputed yearOptions strings. The selected text is the view model's
        // year as stored.
        DropdownMenu(
            selected = year,
            invite = "Выберите год",
            modifier = Modifier.padding(horizontal = 15.dp),
        ) { closeDropdown ->
            yearOptions.forEach { yearValue ->
                DropdownMenuItem(
                    text = { Text(text = yearValue, fontWeight = FontWeight.Normal) },
                    onClick = {
                        taxationViewModel.setYear(yearValue)
                        closeDropdown()
                    },
                    modifier = Modifier.background(Color.White)
                )
            }
        }

        FlowRow(horizontalArrangement = Arrangement.SpaceBetween) {
            RecordPageHeader(4, "Укажите адрес электронной почты для получения справки")
        }
        // Every keystroke goes straight to setEmail; the text is not checked here before
        // submission.
        TextEdit(
            value = email,
            onValueChange = { taxationViewModel.setEmail(it) },
            placeholder = { Text("Укажите адрес электронной почты для получения справки") },
            modifier = Modifier.padding(horizontal = 15.dp),
            singleLine = true,
            contentPadding = PaddingValues(10.dp),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )

        Spacer(modifier = Modifier.weight(1f))

        // The notice and the button's enabled flag both follow hasActiveRequest, so the reason for
        // a disabled button is shown right above it.
        AnimatedVisibility(visible = hasActiveRequest) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 15.dp, vertical = 5.dp)
                    .shadow(6.dp, RoundedCornerShape(10.dp))
                    .background(Color.White, RoundedCornerShape(10.dp))
                    .padding(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    Icons.Outlined.Info,
                    contentDescription = null
                )
                Spacer(modifier = Modifier.width(10.dp))
                Text(
                    text = "Вы не можете отправить новый запрос на оформление справки," +
                            " потому что у вас уже есть активный запрос",
                    style = TextStyle(
                        color = Color.Black,
                        fontSize = 14.sp
                    )
                )
            }
        }

        // enabled depends only on hasActiveRequest; isSending changes only the icon. Pressing the
        // button calls requestCertificate directly, the same entry point the continue-flag effect
        // uses.
        PrimaryButton(
            text = "Оформить",
            // While sending, a progress ring stands in the button's icon place.
            icon = if (isSending) { { CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp) } } else null,
            enabled = !hasActiveRequest,
            onClick = {
                taxationViewModel.requestCertificate()
            },
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .padding(bottom = 10.dp)
        )
    }
}
