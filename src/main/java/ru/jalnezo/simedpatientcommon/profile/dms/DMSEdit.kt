/*
 * Shows the DMS insurance policies of one patient: userModel's current user, or else the main
 * user. A LaunchedEffect keyed on that patient starts the load in the activity-scoped
 * DMSViewModel, and the page only renders its loading, error and policy flows, checked in that
 * order.
 */
package ru.jalnezo.simedpatientcommon.profile.dms

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.core.entities.DMSPolicy
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.SecondaryText
import ru.jalnezo.simedpatientcommon.ui.TextH1
import ru.jalnezo.simedpatientcommon.ui.TextH3

/**
 * Полисы ДМС текущего пациента профиля (основного, если текущий не выбран)
 */
@Composable
fun DMSEdit() {
    val activity = LocalContext.current as ComponentActivity
    val userModel = viewModel<UserDataViewModel>(activity)
    val model = viewModel<DMSViewModel>(activity)
    val currentUser by userModel.currentUser.collectAsState()
    val mainUser by userModel.mainUser.collectAsState()
    val policies by model.dmsPolicies.collectAsState()
    val isLoading by model.isLoading.collectAsState()
    val error by model.error.collectAsState()
    // With both users null nothing loads, and the page shows whatever state the shared model
    // already held.
    val user = currentUser ?: mainUser

    // Reruns whenever the chosen patient changes. The phone sent is the active user's, taken from
    // userModel at that moment.
    LaunchedEffect(user) {
        user?.let { model.loadDMSPolicies(it, userModel.getActiveUserPhone()) }
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(7.dp),
        horizontalAlignment = Alignment.Start
    ) {
        TextH1("Полис ДМС")
        user?.let { TextH3(it.FIO()) }
        when {
            // Loading is checked first, so an earlier patient's policies are hidden while a new
            // request runs.
            isLoading -> Column(Modifier.align(Alignment.CenterHorizontally).padding(top = 11.dp)) {
                ComposableSingletonsDMSEditKt.progressIndicator()
            }
            // error is read through a delegated state property, hence the !! after the null check.
            error != null -> PrimaryTextError(error!!)
            // Both null (not loaded yet) and an empty list give the not-found text.
            policies.isNullOrEmpty() -> SecondaryText("Полисы ДМС не найдены")
            else -> policies!!.forEach { DMSPolicyRow(it) }
        }
    }
}

/** One policy: the insurer, the number and the dates it is valid. */
@Composable
private fun DMSPolicyRow(policy: DMSPolicy) {
    Column(modifier = Modifier.padding(top = 11.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
        // A null or blank insurer name falls back to a placeholder.
        PrimaryText(policy.company?.takeIf { it.isNotBlank() } ?: "Страховая компания не указана")
        SecondaryText("Полис № ${policy.number}")
        // The validity line is left out when periodText returns an empty string.
        policy.periodText().takeIf { it.isNotEmpty() }?.let { SecondaryText("Действует $it") }
    }
}
