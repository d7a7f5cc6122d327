/*
 * Shows a modal form for opening a support request: the user picks a category from a dropdown,
 * enters a short topic and an optional longer description, then submits. Both view models are
 * scoped to the hosting activity. Categories are requested when the dialog enters composition, and
 * the add view model is reset when the dialog leaves it. The add view model's status flow decides
 * the outcome: success or partial success hands the new problem id to onSuccess, an error shows a
 * toast, and loading dims the form behind a spinner and disables the submit button.
 */
package ru.jalnezo.simedpatientcommon.clinics.feedback.problems

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.AddProblemStatus
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.AddProblemViewModel
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ProblemCategory
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.TextEdit
import ru.jalnezo.simedpatientcommon.ui.TextH1
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.ui.PrimaryBoldText
import ru.jalnezo.simedpatientcommon.ui.crop

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddProblemDialog(
    onDismiss: () -> Unit,
    onSuccess: (problemId: Long) -> Unit
) {
    val context = LocalContext.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // The cast requires the composition's context to be a ComponentActivity, otherwise it throws.
    // Because the view model is scoped to the activity, the same instance outlives each opening of
    // the dialog, so its state must be cleared in onDispose below.
    val viewModel: AddProblemViewModel = viewModel(context as ComponentActivity)
    val patientViewModel: UserDataViewModel = viewModel(context)

    val categories by viewModel.categories.collectAsState()
    val status by viewModel.status.collectAsState()
    val problemId by viewModel.problemId.collectAsState()
    val activeUser by patientViewModel.activeUser.collectAsState()

    var expanded by remember { mutableStateOf(false) }
    // Stays null until a non-empty category list arrives. While it is null, send does nothing, so
    // the user gets no feedback.
    var problemCategory: ProblemCategory? by remember { mutableStateOf(null) }
    var text by remember { mutableStateOf("") }
    var problemDescription by remember { mutableStateOf("") }
    var isTopicInvalid by remember { mutableStateOf(false) }
    val isLoading = status == AddProblemStatus.Loading

    // A blank topic, including one made only of spaces, just flags the topic field as invalid. A
    // missing category or missing active user makes the click a silent no-op. The description may
    // be empty.
    val send = {
        if (text.isBlank()) {
            isTopicInvalid = true
        } else if (problemCategory != null && activeUser != null) {
            viewModel.createProblem(
                activeUser!!.PatientId,
                problemCategory!!,
                text,
                problemDescription
            )
        }
    }

    // Keyed on Unit, so categories are requested once each time the dialog enters composition.
    // Resetting on dispose stops a later dialog from seeing a stale Success status and calling
    // onSuccess again at once.
    DisposableEffect(Unit) {
        viewModel.loadFeedbackCategories()
        onDispose {
            keyboardController?.hide()
            viewModel.reset()
        }
    }

    // Runs again whenever a new categories value arrives and overwrites any choice the user made
    // with the first element. An empty list leaves the selection unchanged.
    LaunchedEffect(categories) {
        if (categories != null && categories!!.isNotEmpty()) problemCategory = categories!![0]
    }

    // Keyed on status, so each change of status triggers one reaction. Two identical statuses in a
    // row do not fire twice. The non-null assertions require problemId to be set before status
    // becomes Success or PartialSuccess, otherwise they throw.
    LaunchedEffect(status) {
        when (status) {
            AddProblemStatus.Success -> onSuccess(problemId!!)
            // The problem was created but its description was not sent. The user is told they can
            // add it later in the conversation, and the flow still continues with the new id.
            AddProblemStatus.PartialSuccess -> {
                Toast.makeText(context, "Не удалось отправить описание проблемы. Вы можете добавить его в диалоге.", Toast.LENGTH_SHORT).show()
                onSuccess(problemId!!)
            }
            // On error the dialog stays open with its inputs kept, so the user can press the
            // button again.
            AddProblemStatus.Error -> Toast.makeText(context, "Не удалось отправить обращение. Повторите поытку позднее", Toast.LENGTH_SHORT).show()
            else -> {}
        }
    }

    // Turning off the platform default width lets the card fill the window width, minus its own 15
    // dp padding.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Card(
            modifier = Modifier.fillMaxWidth().padding(15.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(colorResource(R.color.colorWhite))
        ) {
            TextH1(text = "Создание нового обращения", modifier = Modifier.padding(15.dp))
            Box {
                Column(
                    modifier = Modifier
                        .padding(15.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(5.dp)
                ) {
                    PrimaryText(text = "Если у вас возникли вопросы или проблемы при работе с приложением вы можете связаться с нами.")
                    // The anchor field ignores edits (its onValueChange is empty), so the only way
                    // to change the category is by choosing from the menu.
                    ExposedDropdownMenuBox(
                        expanded = expanded,
                        onExpandedChange = { expanded = !expanded },
                        modifier = Modifier.padding(top = 7.dp).height(32.dp)
                    ) {
                        TextEdit(
                            value = problemCategory?.name ?: "",
                            onValueChange = { },
                            modifier = Modifier.menuAnchor().fillMaxWidth(),
                            singleLine = true,
                            placeholder = { },
                            trailingIcon = {
                                if (categories == null) {
                                    // A null category list means loading is still in progress, so
                                    // a spinner replaces the dropdown arrow.
                                    LoadingIndicator()
                                } else {
                                    ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded)
                                }
                            }
                        )
                        ExposedDropdownMenu(
                            modifier = Modifier.crop(vertical = 8.dp).clip(RoundedCornerShape(8.dp)),
                            expanded = expanded,
                            onDismissRequest = { expanded = false }
                        ) {
                            // Each option is followed by a divider. Choosing an option closes the
                            // menu and replaces the current selection.
                            categories?.forEach { option ->
                                DropdownMenuItem(
                                    text = { PrimaryText(text = option.name) },
                                    onClick = {
                                        expanded = false
                                        problemCategory = option
                                    },
                                    modifier = Modifier.background(Color.White)
                                )
                                HorizontalDivider(color = colorResource(R.color.colorLine))
                            }
                        }
                    }
                    Spacer(modifier = Modifier.height(10.dp))
                    PrimaryBoldText(text = "Опишите кратко ваш вопрос")
                    // Every keystroke clears the invalid flag, so the error highlight lasts only
                    // until the user edits the topic again.
                    TextEdit(
                        value = text,
                        onValueChange = {
                            text = it
                            isTopicInvalid = false
                        },
                        modifier = Modifier.height(60.dp),
                        isError = isTopicInvalid,
                        placeholder = { }
                    )
                    PrimaryBoldText(text = "Развернутое описание проблемы")
                    TextEdit(
                        value = problemDescription,
                        onValueChange = { problemDescription = it },
                        modifier = Modifier.height(200.dp),
                        placeholder = { }
                    )
                    Spacer(modifier = Modifier.height(30.dp))
                    // Enabled only once categories have loaded and no request is running. This
                    // blocks double submission while the status is Loading.
                    PrimaryButton(
                        text = "Создать",
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        enabled = !isLoading && categories != null,
                        onClick = send
                    )
                }
                // Drawn after the scrolling column inside the same Box, the overlay uses
                // matchParentSize to cover the whole form with a half-transparent white layer and
                // a centred spinner.
                if (isLoading) {
                    Column(
                        modifier = Modifier.matchParentSize().background(Color.White.copy(alpha = 0.5f)),
                        verticalArrangement = Arrangement.Center
                    ) {
                        LoadingIndicator(
                            modifier = Modifier.width(40.dp)
                                .padding(bottom = 64.dp)
                                .align(Alignment.CenterHorizontally)
                        )
                    }
                }
            }
        }
    }
}
