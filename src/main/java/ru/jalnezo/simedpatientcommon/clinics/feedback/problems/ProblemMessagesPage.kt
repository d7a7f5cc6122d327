/*
 * Shows one support ticket's messages and lets the user reply. The page loads the ticket through
 * ProblemMessagesViewModel whenever the active user or the ticket id changes, and sends text
 * through sendMessage. When a send response arrives, it reloads the ticket, so the new message
 * appears from the server's copy. ProblemMessageItem draws each message as a bubble. For a picture
 * without a bitmap of its own, it fetches the image on the IO dispatcher. Every request gets its
 * user data from feedbackUser on the activity-scoped UserDataViewModel.
 */
package ru.jalnezo.simedpatientcommon.clinics.feedback.problems

import android.graphics.Bitmap
import androidx.activity.ComponentActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.faq.feedbackUser
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.messages.ProblemMessagesViewModel
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.MessageDialog
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ProblemMessageInformationRequest
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.SecondaryText
import ru.jalnezo.simedpatientcommon.ui.TextH1

/**
 * Сообщения обращения: ответы клиники слева, сообщения пользователя справа
 */
@Composable
fun ProblemMessagesPage(problemId: Long) {
    val activity = LocalContext.current as ComponentActivity
    val userModel = viewModel<UserDataViewModel>(activity)
    // No owner is passed, so the model belongs to the current navigation entry and each opened
    // ticket gets its own.
    val model = viewModel<ProblemMessagesViewModel>()
    val activeUser by userModel.activeUser.collectAsState()
    val problem by model.problemInformation.observeAsState()
    // The false initial value means loading is never null and can drive enabled directly.
    val loading by model.loading.observeAsState(false)
    val error by model.lastException.observeAsState()
    val sendResponse by model.sendMessageResponse.observeAsState()
    var text by remember { mutableStateOf("") }

    // Keyed on both values, so a new ticket id or a user switch reloads the ticket. With no user,
    // nothing loads and the list stays empty.
    LaunchedEffect(activeUser, problemId) {
        userModel.feedbackUser(activity)?.let { model.updateProblemInformation(activity, it, problemId) }
    }
    // A sent message reloads the ticket, which then holds it.
    LaunchedEffect(sendResponse) {
        // sendResponse starts as null. A later non-null value clears the input and reloads the
        // ticket.
        if (sendResponse != null) {
            text = ""
            userModel.feedbackUser(activity)?.let { model.updateProblemInformation(activity, it, problemId) }
        }
    }

    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 15.dp)) {
        // Until the ticket loads, the title falls back to its number, for example "Обращение №42"
        // for id 42.
        TextH1(problem?.message ?: "Обращение №$problemId")
        problem?.state?.stateName?.let { SecondaryText(it) }
        // An exception with a null message falls back to the generic text.
        if (error != null) PrimaryTextError(error?.message ?: "Не удалось загрузить обращение")
        LazyColumn(
            modifier = Modifier.weight(1f).padding(vertical = 7.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            items(problem?.messages ?: listOf()) { message ->
                ProblemMessageItem(message)
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 7.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The field is disabled while the model is loading, so the text cannot change between
            // sending and being cleared.
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                modifier = Modifier.weight(1f),
                enabled = !loading
            )
            // Needs non-blank text and an active user. The text is sent as typed, without
            // trimming.
            PrimaryButton(
                "Отправить",
                enabled = !loading && text.isNotBlank() && activeUser != null,
                onClick = {
                    userModel.feedbackUser(activity)?.let { model.sendMessage(activity, it, problemId, text, 1) }
                }
            )
        }
    }
}

@Composable
private fun ProblemMessageItem(message: MessageDialog) {
    val context = LocalContext.current
    val activity = context as ComponentActivity
    val userModel = viewModel<UserDataViewModel>(activity)
    // Messages whose source is 1 go on the left with the clinic's background. Any other value goes
    // on the right.
    val fromClinic = message.getSource() == 1
    // Keyed on the message id, so the decoded bitmap survives recomposition and starts over for a
    // different message. If getBitmap gives null, the fetch below may fill it in.
    var bitmap by remember(message.getMessageId()) { mutableStateOf<Bitmap?>(message.getBitmap(context)) }

    // Pictures come without their bytes in the ticket; each is fetched once on its own.
    LaunchedEffect(message.getMessageId()) {
        // Only content type 2 is fetched, and only while no bitmap is held, so a picture already
        // decoded is not fetched again.
        if (message.getContentType() == 2 && bitmap == null) {
            // Leaves just this effect when there is no user. The text fallback then stays in place
            // of the picture.
            val user = userModel.feedbackUser(context) ?: return@LaunchedEffect
            // The fetch is synchronous, so it runs on Dispatchers.IO. withContext returns to the
            // effect's context before the bitmap state is assigned.
            bitmap = withContext(Dispatchers.IO) {
                try {
                    val request = ProblemMessageInformationRequest(user).apply { problemMessageId = message.getMessageId() }
                    ProblemsRepository.getImageSynchronously(context, request)?.getBitmap(context)
                } catch (e: Exception) {
                    null
                }
            }
        }
    }

    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = if (fromClinic) Arrangement.Start else Arrangement.End) {
        // Each bubble takes 80% of the row's width. The row's arrangement pushes it to the
        // sender's side, leaving a gap on the other.
        Column(
            modifier = Modifier
                .fillMaxWidth(0.8f)
                .background(
                    colorResource(if (fromClinic) R.color.colorBackground else R.color.colorWhite),
                    RoundedCornerShape(8.dp)
                )
                .padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp)
        ) {
            if (message.getContentType() == 2) {
                bitmap?.let { Image(it.asImageBitmap(), contentDescription = null, modifier = Modifier.fillMaxWidth()) }
                    ?: SecondaryText(message.getMessage() ?: "")
            } else {
                PrimaryText(message.getMessage() ?: "")
            }
            // The date line is the helper's result turned into text with toString, with no further
            // formatting here.
            SecondaryText(MessageDialog.getDateTimeHelperNoTimeZone(message.getDateTime()).toString())
        }
    }
}
