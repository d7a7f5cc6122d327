/*
 * Shows one notification, picked by id from the notifications list, and adds actions that go back
 * to the caller through callbacks. Both view models are scoped to the hosting activity, so any
 * other composable that asks for them from the same activity gets the same instances. On entry the
 * notification is marked read if it has not been shown, and its image is loaded when it has one.
 * The screen then shows the title, the delete button, the start time, the image, the linkified
 * content, an optional record button and at most one navigation button, which is chosen first by
 * objectType and then by type.
 */
package ru.jalnezo.simedpatientcommon.notifications.ui

import androidx.activity.ComponentActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.text.SimpleDateFormat
import java.util.Locale
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.core.ApplicationNotificationType
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp
import ru.jalnezo.simedpatientcommon.core.entities.NotificationType
import ru.jalnezo.simedpatientcommon.ui.LinkifyText
import ru.jalnezo.simedpatientcommon.ui.Page
import ru.jalnezo.simedpatientcommon.ui.PrimaryButtonSmall
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.TextH1

/**
 * The id selects the notification and is also passed back to onDelete. The Boolean of onShowRecord
 * is false for reception_record objects and true for SignReceptionDocumentResult notifications.
 */
@Composable
fun NotificationPage(
    id:Int,
    onDelete:(Int)->(Unit),
    onRecord:(NotificationApp)->(Unit),
    onReview:(NotificationApp)->(Unit),
    onShowRecord:(NotificationApp, Boolean)->(Unit),
    onShowEMR:(NotificationApp)->(Unit),
    onShowContract:(NotificationApp)->(Unit),
    onShowTaxation:(NotificationApp)->(Unit),
){

    val context = LocalContext.current
    // The composition's context must be a ComponentActivity, or this cast throws; the second
    // viewModel call reuses the same activity as its owner.
    val notificationsModel:NotificationsViewModel = viewModel(context as ComponentActivity)
    val receptionRecordModel: ReceptionRecordViewModel = viewModel(context)
    val notifications by notificationsModel.notifications.collectAsState()
    val isRecEnabled by receptionRecordModel.isRecordStarting.collectAsState()
    // Keyed on id only, so the lookup is kept across later emissions of notifications and is
    // redone only when id changes.
    val notification = remember(id){
        notifications.firstOrNull { it.notificationId == id }
    }
    // The pattern gives day.month.year and 24-hour hours:minutes in the default time zone;
    // Locale.US only fixes the digits and symbols.
    val notificationDateTime = remember(notification){
        notification?.let {
            val dateFormat = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US)
            dateFormat.format(it.datetimeStartMillis)
        }
    }

    // Starts as null and is filled only by the effect below; while it is null the image is simply
    // not drawn.
    val notificationImage:MutableState<ImageBitmap?> = remember { mutableStateOf(null) }

    // Runs again only when the remembered notification object changes, so the read call and the
    // image load happen once per notification shown.
    LaunchedEffect(notification){

        notification?.also {

            // Skipping notifications that are already shown avoids a read request for them.
            if(!it.isShown){
                notificationsModel.readNotifications(listOf(it.notificationId))
            }

            if(it.isImageExist){
                // Uses the page id, which equals it.notificationId because of how the notification
                // was looked up.
                notificationImage.value = notificationsModel.loadNotificationImage(id)
            }
        }

    }
    // Scrolling is added only when there is content, so the not-found text can fill the page and
    // sit centered.
    Page(
        modifier = if(notification != null) Modifier.verticalScroll(rememberScrollState()) else Modifier
    ){
        if(notification == null){
            PrimaryTextError("Уведомление не найдено", modifier = Modifier.fillMaxSize().wrapContentSize(), textAlign = TextAlign.Center)
        }else{
            Row(modifier =  Modifier.fillMaxWidth().padding(top = 8.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.SpaceBetween){
                // The 0.9 weight gives the title most of the row and leaves the rest for the close
                // button.
                TextH1(text = notification.title, modifier = Modifier.weight(0.9f))

                // Turning off minimum touch-target enforcement keeps the icon button at its own
                // size, so it lines up with the top of the title.
                CompositionLocalProvider(LocalMinimumInteractiveComponentEnforcement provides false) {
                    IconButton(onClick = { onDelete(id) },
                        modifier = Modifier.padding(start = 15.dp, top = 5.dp),
                        content = {
                            Icon(painter = painterResource(id = R.drawable.close_icon_ico),
                                "delete",
                                tint = colorResource(
                                    id = R.color.colorTextThird
                                )
                            )
                        })
                }
            }

            notificationDateTime?.also {
                Text(text = it,
                    modifier = Modifier.padding(top=5.dp, bottom = 15.dp),
                    fontSize = 12.sp,
                    color = colorResource(R.color.colorTextThird))
            }

            notificationImage.value?.also {
                Image(bitmap = it,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.CenterHorizontally)
                        .padding(bottom = 15.dp),
                    contentScale = ContentScale.FillWidth)
            }

            val text =  notification.content

            LinkifyText(text)

            // Shown only when allowRecord is set, and in addition to any navigation button below.
            // It is disabled while isRecordStarting is true.
            if(notification.allowRecord) {
                PrimaryButtonSmall(text = "Записаться на приём",
                    onClick = { onRecord(notification) },
                    modifier = Modifier
                        .align(alignment = Alignment.CenterHorizontally)
                        .padding(top = 15.dp),
                    enabled = !isRecEnabled)
            }

            // objectType is checked first. For example, an emr_documents object shows the medical
            // card button whatever its type. Only object types outside the four listed here fall
            // through to the check on notification.type.
            when(ApplicationNotificationType.getValue(notification.objectType)){
                ApplicationNotificationType.DocumentForReview, ApplicationNotificationType.DocumentForReviewAdvanced ->
                    Button("Оценить приём"){
                        onReview(notification)
                    }
                ApplicationNotificationType.reception_record ->
                    Button("Перейти к записям"){
                        onShowRecord(notification,false)
                    }
                ApplicationNotificationType.emr_documents ->
                    Button("Перейти к медицинской карте"){
                        onShowEMR(notification)
                    }
                else -> {
                    when(notification.type){
                        NotificationType.SignContractResult ->
                            Button("Перейти в профиль"){
                                onShowContract(notification)
                            }
                        NotificationType.SignReceptionDocumentResult ->
                            Button("Перейти к посещению"){
                                onShowRecord(notification, true)
                            }

                        NotificationType.TaxationRequestResult ->
                            Button("Перейти к справкам"){
                                onShowTaxation(notification)
                            }
                        else -> {}
                    }
                }
            }

        }
    }
}

/**
 * A file-private helper that centers a PrimaryButtonSmall in a full-width row with 15dp top
 * padding, so each navigation button looks the same.
 */
@Composable
private fun Button(text:String, onClick:()->Unit){
    Row (modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Center){
        PrimaryButtonSmall(text,
            modifier = Modifier.padding(top = 15.dp),
            onClick = onClick)
    }
}
