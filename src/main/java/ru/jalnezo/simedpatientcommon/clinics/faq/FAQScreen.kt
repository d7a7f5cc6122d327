/*
 * Declares the navigation destinations for the FAQ and for a ticket's messages, and draws the FAQ
 * page. FAQPage loads the FAQ and the problem categories once. It reloads the user's tickets
 * whenever the active user in the activity-scoped UserDataViewModel changes, and feedbackUser
 * builds the user part of those requests. Questions expand in place. Tapped tickets and newly
 * created ones leave through onProblemClick. navigateToProblemMessages pushes the
 * ProblemMessagesRoute, which this same graph builder maps to ProblemMessagesPage.
 */
package ru.jalnezo.simedpatientcommon.clinics.faq

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavOptions
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import kotlinx.serialization.Serializable
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.faq.model.FAQCategoryDataModel
import ru.jalnezo.simedpatientcommon.clinics.faq.model.FAQDataModel
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.AddProblemDialog
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.ProblemMessagesPage
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.ProblemsViewModel
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.UserInformationRequestModel
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.ui.Divider
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.SecondaryText
import ru.jalnezo.simedpatientcommon.ui.TextH1
import ru.jalnezo.simedpatientcommon.ui.TextH3
import ru.jalnezo.simedpatientcommon.ui.TextH4

/**
 * The support ticket with its messages (leadId = problemId).
 */
@Serializable
data class ProblemMessagesRoute(val leadId: Int)

/**
 * FAQ of the clinic with the user's support tickets; a ticket opens through onProblemClick.
 */
fun NavGraphBuilder.FAQScreen(onProblemClick: (leadId: Int) -> Unit) {
    /**
     * Both routes are registered here, so navigateToProblemMessages only resolves in a NavHost
     * whose graph includes this builder.
     */
    composable<ProblemsRoute> {
        FAQPage(onProblemClick)
    }
    /**
     * toRoute rebuilds the typed route from the back stack entry's arguments. The Int id is
     * widened to the Long that ProblemMessagesPage takes.
     */
    composable<ProblemMessagesRoute> { entry ->
        ProblemMessagesPage(entry.toRoute<ProblemMessagesRoute>().leadId.toLong())
    }
}

/**
 * leadId is the same number as a ticket's problemId, which FAQPage passes as problemId.toInt().
 */
fun NavController.navigateToProblemMessages(leadId: Int, navOptions: NavOptions? = null) {
    navigate(ProblemMessagesRoute(leadId), navOptions)
}

/**
 * The active user as the feedback requests name him, or null while no user is chosen.
 */
internal fun UserDataViewModel.feedbackUser(context: Context): UserInformationRequestModel? {
    // Both the active user and the main user must be loaded. Only after this check are
    // getActiveUserBarcode and getActiveUserPhone reached.
    if (activeUser.value == null || mainUser.value == null) return null
    return UserInformationRequestModel().apply {
        // The clinic id comes from DataPathDefault on every call, not from the user.
        medorgId = DataPathDefault.clinicIdLoadFromXml(context)
        barcode = getActiveUserBarcode()
        phone = getActiveUserPhone()
    }
}

@Composable
fun FAQPage(onProblemClick: (leadId: Int) -> Unit) {
    // The cast requires the page to sit directly in a ComponentActivity. A wrapped context would
    // throw ClassCastException.
    val activity = LocalContext.current as ComponentActivity
    // Scoped to the activity, so this is the same UserDataViewModel other screens use, and an
    // active-user switch made elsewhere is seen here. ProblemsViewModel below gets the default
    // owner, which inside a navigation destination is its back stack entry.
    val userModel = viewModel<UserDataViewModel>(activity)
    val problemsModel = viewModel<ProblemsViewModel>()
    val activeUser by userModel.activeUser.collectAsState()
    val problems by problemsModel.problems.observeAsState()
    val categories by problemsModel.problemCategories.observeAsState()
    // null means the FAQ has not arrived yet. An empty list means it arrived with nothing to show.
    var faq by remember { mutableStateOf<List<FAQCategoryDataModel>?>(null) }
    var faqError by remember { mutableStateOf(false) }
    var showAddProblemDialog by remember { mutableStateOf(false) }

    // Keyed on Unit, so the FAQ and the categories load once each time the page enters
    // composition, not on every recomposition.
    LaunchedEffect(Unit) {
        val clinicId = DataPathDefault.clinicIdLoadFromXml(activity)
        FAQRepository.getFAQ(activity, clinicId, object : OnAsynchronousProcessingChangesListener<FAQDataModel> {
            override fun onPreExecute() {}
            override fun doInBackground() {}
            // Writing the Compose state faq recomposes the page with the new list. A null response
            // or null categories become an empty list.
            override fun onPostExecute(data: FAQDataModel?) {
                // Categories with no questions are not shown.
                faq = data?.categories?.filter { !it.questions.isNullOrEmpty() } ?: listOf()
            }
            override fun onCancelled() {}
            override fun onError(e: Exception?) {
                faqError = true
            }
        })
        problemsModel.updateProblemCategories(activity, clinicId)
    }
    // Keyed on activeUser, so switching users reloads the tickets for the new one. With no user,
    // nothing loads and the previous list stays in the model.
    LaunchedEffect(activeUser) {
        userModel.feedbackUser(activity)?.let { problemsModel.updateProblems(activity, it) }
    }

    // onSuccess hides the dialog first, then opens the new ticket, whose id arrives as a value
    // converted with toInt.
    if (showAddProblemDialog) {
        AddProblemDialog(
            onDismiss = { showAddProblemDialog = false },
            onSuccess = {
                showAddProblemDialog = false
                onProblemClick(it.toInt())
            }
        )
    }

    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 15.dp)) {
        TextH1(stringResource(R.string.nav_faq))
        // weight(1f) lets the list take the space left under the title, which keeps the button at
        // the bottom.
        LazyColumn(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            // faqError and faq are set by separate callbacks, so the error row and the categories
            // are rendered independently.
            if (faqError) item { PrimaryTextError("Не удалось загрузить ответы на вопросы") }
            faq?.forEach { category ->
                item { TextH3(category.name ?: "", Modifier.padding(top = 7.dp)) }
                // Each question's expanded flag is remembered per item. It is lost when the item
                // leaves composition, for example when scrolled far away.
                items(category.questions) { question ->
                    var expanded by remember { mutableStateOf(false) }
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { expanded = !expanded },
                        verticalArrangement = Arrangement.spacedBy(5.dp)
                    ) {
                        TextH4(question.question ?: "")
                        if (expanded) PrimaryText(question.answer ?: "")
                    }
                    Divider()
                }
            }
            // Tickets show only when problems holds a non-empty models list. Otherwise the heading
            // is skipped too.
            val list = problems?.models
            if (!list.isNullOrEmpty()) {
                item { TextH3("Мои обращения", Modifier.padding(top = 11.dp)) }
                items(list) { problem ->
                    val category = categories?.firstOrNull { it.id == problem.categoryId }?.name
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onProblemClick(problem.problemId.toInt()) },
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        Column(Modifier.weight(0.9f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                            TextH4(problem.message ?: "")
                            // listOfNotNull drops missing parts. For example, a category of
                            // "Billing" with no state gives "Billing", and with state "Open" it
                            // gives "Billing · Open".
                            SecondaryText(listOfNotNull(category, problem.state?.stateName).joinToString(" · "))
                        }
                        SecondaryText(problem.getDate().getShortDottedDate(), textAlign = TextAlign.End)
                    }
                    Divider()
                }
            }
        }
        // Asking is enabled only while there is an active user, the same condition under which the
        // tickets load.
        PrimaryButton(
            "Задать вопрос",
            Modifier
                .align(Alignment.CenterHorizontally)
                .padding(vertical = 7.dp),
            enabled = activeUser != null,
            onClick = { showAddProblemDialog = true }
        )
    }
}
