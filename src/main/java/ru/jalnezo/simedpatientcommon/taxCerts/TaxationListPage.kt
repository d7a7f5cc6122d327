/*
 * Shows the active user's tax certificates for a chosen year, with a year dropdown, the
 * certificate list, a loading overlay and a button to start a new request. All four view models
 * are scoped to the hosting activity, so this screen shares their state with any other composable
 * there that asks for the same type and owner. The active user is passed from UserDataViewModel
 * into TaxationListViewModel through setUser, and the list, year and loading state are collected
 * back from it. A broadcast receiver is registered on resume and unregistered on pause.
 */
package ru.jalnezo.simedpatientcommon.taxCerts

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.TaxationOrderType
import ru.jalnezo.simedpatientcommon.core.helpers.DownloadHelper
import ru.jalnezo.simedpatientcommon.core.models.DocumentViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.ui.ListBorder
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PageHeader
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.SecondaryText

@SuppressLint("UnrememberedMutableState")
@Composable
fun TaxationListPage(navigateToTaxationRequest : () -> Unit, navigateToDocViewer : () -> Unit) {

    // The cast fails if this composable is hosted outside a ComponentActivity; the activity serves
    // both as view model owner and for receiver registration.
    val context = LocalContext.current as ComponentActivity
    val viewModel : TaxationListViewModel = viewModel(viewModelStoreOwner = context)
    val requestViewModel : TaxationRequestViewModel = viewModel(viewModelStoreOwner = context)
    val userViewModel : UserDataViewModel = viewModel(viewModelStoreOwner = context)
    val documentViewModel : DocumentViewModel = viewModel(viewModelStoreOwner = context)


    val userState = userViewModel.activeUser.collectAsState()

    val isLoading = viewModel.isLoading.collectAsState()
    val taxation = viewModel.taxation.collectAsState()
    val year = viewModel.year.collectAsState()
    val availableYears = viewModel.availableYears.collectAsState()
    val taxationList = taxation.value


    // Open state of the year dropdown; remember keeps it across recompositions.
    val expanded = remember { mutableStateOf(false) }

    // перезагружает список после отправки заявки и обновляет статус документа после загрузки файла
    val updatesReceiver = remember {
        // Wrapping this in remember keeps one receiver instance, so the object unregistered on
        // pause is the one registered on resume; unregistering a different instance would throw
        // IllegalArgumentException.
        object : BroadcastReceiver() {
            override fun onReceive(context: android.content.Context?, intent: Intent?) {
                if (intent?.action == "ru.jalnezo.simedpatientcommon.SEND_TAXATION_RESULT")
                {
                    // With no active user the broadcast is ignored and nothing reloads.
                    userViewModel.activeUser.value?.let {
                        viewModel.setUser(it)
                    }
                } else if (intent?.action == DownloadHelper.FILE_LOADED_BROADCAST) {
                    // A broadcast without a file id leaves every document status unchanged.
                    intent.extras?.getString(DownloadHelper.ARG_FILE_ID)?.let {
                        viewModel.updateDocStatus(it)
                    }
                }
            }
        }
    }

    // Keyed on the user, so this runs again whenever the active user changes; a null user is
    // skipped.
    LaunchedEffect(userState.value) {
        userState.value?.let { viewModel.setUser(it) }
    }


    // приёмник зарегистрирован только пока экран активен
    LifecycleEventEffect(Lifecycle.Event.ON_PAUSE) {
        context.unregisterReceiver(updatesReceiver)
    }

    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        val filter = IntentFilter()
        filter.addAction("ru.jalnezo.simedpatientcommon.SEND_TAXATION_RESULT")
        filter.addAction(DownloadHelper.FILE_LOADED_BROADCAST)
        // RECEIVER_NOT_EXPORTED stops other apps from delivering broadcasts to this receiver.
        ContextCompat.registerReceiver(context, updatesReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED  )
    }

    Column(modifier = Modifier.padding(bottom = 10.dp)) {
        PageHeader("Cправки для налоговой")

        ExposedDropdownMenuBox(
            expanded = expanded.value,
            onExpandedChange = { expanded.value = !expanded.value},
            modifier = Modifier.padding(horizontal = 15.dp, vertical = 10.dp)
        ) {
            YearDropdownContent(year, expanded, availableYears, viewModel)
        }

        ListBorder()
        Box(modifier = Modifier, contentAlignment = Alignment.TopStart) {
            if (taxationList.isNotEmpty()) {
                // The layout depends only on the first entry's orderType: if it is Order824, the
                // whole list goes to TaxationItemOrder824 as one block; otherwise each entry gets
                // its own row.
                when (taxationList.first().orderType) {
                    TaxationOrderType.Order824 -> {
                        Column {
                            TaxationItemOrder824(taxationList) {
                                // Entries without a file do nothing on tap; the document is opened
                                // before navigating so the viewer has it.
                                it.file?.let { file ->
                                    documentViewModel.openDocument(file, false)
                                    navigateToDocViewer()
                                }
                            }
                            HorizontalDivider(
                                color = colorResource(id = R.color.colorLine))
                        }
                    }

                    else -> {
                        LazyColumn {
                            // Keying by guid ties row state to the entry across reloads; duplicate
                            // guids would make LazyColumn throw.
                            items(taxationList, key = { it.guid }) {
                                TaxationListItem(it, documentViewModel, navigateToDocViewer, userState)
                            }
                        }
                    }
                }
            } else if (!isLoading.value) {
                SecondaryText(text = "Нет справок за выбранный период",
                    modifier = Modifier
                        .fillMaxHeight(0.9f)
                        .fillMaxWidth()
                        .wrapContentSize()
                )
            }

            // Drawn after the list inside the Box, so it sits on top of the content.
            if (isLoading.value) {
                FullScreenLoadingIndicator(true)
            }
        }

        // Weight takes the leftover height of the Column, pushing the button to the bottom.
        Spacer(modifier = Modifier.weight(1f))
        PrimaryButton(text="Оформить справку", modifier = Modifier.align(Alignment.CenterHorizontally)) {
            // The request form is reset with the year currently selected here before navigating to
            // it.
            requestViewModel.reset(year.value)
            navigateToTaxationRequest()
        }
    }
}
