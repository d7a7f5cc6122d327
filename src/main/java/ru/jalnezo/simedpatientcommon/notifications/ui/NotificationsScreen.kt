/*
 * Puts the notification list and the page of one notification into a Compose navigation graph and
 * draws the list. Both destinations take NotificationsViewModel scoped to the activity. The id
 * stored by selectNotification in the list is therefore the one the page reads from
 * selectedNotificationId, and the routes carry no arguments. The list calls loadAllNotifications
 * when it is entered and redraws from the view model's StateFlow. The page's actions become the
 * callbacks supplied by the caller.
 */
package ru.jalnezo.simedpatientcommon.notifications.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable

import java.text.SimpleDateFormat
import java.util.Locale

import kotlinx.serialization.Serializable

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp
import ru.jalnezo.simedpatientcommon.ui.Page
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.ui.TextH1

/** The page of the notification chosen in the list (NotificationsViewModel.selectedNotificationId). */
@Serializable
object NotificationMessageRoute

/**
 * Opens the notification list. restoreState brings back the list as it was left.
 */
fun NavController.navigateToNotifications(restoreState: Boolean) {
    // launchSingleTop keeps repeated navigation from stacking copies of the list.
    navigate(NotificationsRoute) {
        launchSingleTop = true
        this.restoreState = restoreState
    }
}

/** Opens the page of the notification selected in NotificationsViewModel. */
fun NavController.navigateToNotificationMessages() {
    // No id travels in the route; selectNotification must have run before this.
    navigate(NotificationMessageRoute) {
        launchSingleTop = true
    }
}

/**
 * The notification list and the page of one notification. The list only selects a notification and
 * calls onNotificationMessageClick; the page's buttons lead to the records, the medical card, the
 * profile or the tax certificates.
 */
fun NavGraphBuilder.NotificationsScreen(
    onReceptionsClick: () -> Unit,
    onReceptionClick: () -> Unit,
    onEmrClick: () -> Unit,
    onDMSClick: () -> Unit,
    onNotificationMessageClick: () -> Unit,
    onRecordClick: (NotificationApp) -> Unit,
    onTaxationClick: () -> Unit,
) {
    composable<NotificationsRoute> {
        // The cast needs the host to be a ComponentActivity; scoping to it gives both destinations
        // one shared view model.
        val model: NotificationsViewModel = viewModel(LocalContext.current as ComponentActivity)
        // The local notificationId is stored before navigating, so the page finds the selection
        // when it composes.
        NotificationsList(
            model = model,
            onNotificationClick = {
                model.selectNotification(it.notificationId)
                onNotificationMessageClick()
            }
        )
    }
    composable<NotificationMessageRoute> {
        val model: NotificationsViewModel = viewModel(LocalContext.current as ComponentActivity)
        // Also activity-scoped, so the predefined values set below outlive this destination.
        val recordModel: ReceptionRecordViewModel = viewModel(LocalContext.current as ComponentActivity)
        // Collected as state, so the page recomposes when the selection changes; it is 0 until a
        // notification is chosen.
        val id by model.selectedNotificationId.collectAsState()
        // Null when no dispatcher owner is in composition; delete then removes the notification
        // but the page stays.
        val backDispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
        // onShowRecord ignores its second argument and opens a specific record only when objectId
        // parses as an integer and a barcode exists. For example, objectId "42" with a barcode
        // calls onRecordClick. "abc" or a null barcode falls back to onReceptionClick.
        NotificationPage(
            id = id,
            onDelete = {
                model.deleteNotification(it)
                backDispatcher?.onBackPressed()
            },
            // "Записаться на приём" starts a new record, reported to the clinic as made from this message
            onRecord = {
                recordModel.setPredefinedValues(ReceptionRecordViewModel.PredefinedValues().apply { messageId = it.remoteMessageId })
                onReceptionsClick()
            },
            onReview = { onReceptionClick() },
            onShowRecord = { notification, _ ->
                // A notification about a document names the record by its document id
                if (notification.objectId?.toIntOrNull() != null && notification.userBarcode != null)
                    onRecordClick(notification)
                else
                    onReceptionClick()
            },
            onShowEMR = { onEmrClick() },
            onShowContract = { onDMSClick() },
            onShowTaxation = { onTaxationClick() },
        )
    }
}

@Composable
private fun NotificationsList(model: NotificationsViewModel, onNotificationClick: (NotificationApp) -> Unit) {
    val notifications by model.notifications.collectAsState()

    // Keyed on Unit, the load runs once each time this destination enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        model.loadAllNotifications()
    }

    Page {
        TextH1(text = "Уведомления", modifier = Modifier.padding(top = 8.dp, bottom = 8.dp))
        // The flow starts as an empty list, so the no-notifications text also shows until the
        // first database read is published.
        if (notifications.isEmpty()) {
            PrimaryText(
                "Уведомлений нет",
                modifier = Modifier.fillMaxSize().wrapContentSize(),
                textAlign = TextAlign.Center
            )
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Rows are keyed by the local notificationId, so they keep their identity when the
                // list is re-sorted or one is removed.
                items(notifications, key = { it.notificationId }) { notification ->
                    NotificationItem(notification) { onNotificationClick(notification) }
                }
            }
        }
    }
}

@Composable
private fun NotificationItem(notification: NotificationApp, onClick: () -> Unit) {
    // Formats datetimeStartMillis in the device's default time zone as day, month and four-digit
    // year with 24-hour time; Locale.US fixes the digits used.
    val date = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).format(notification.datetimeStartMillis)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 4.dp)
    ) {
        // An unread notification gets a bold title; a null title or content shows as empty text,
        // and each is cut to two lines.
        Text(
            text = notification.title ?: "",
            fontWeight = if (notification.isShown) FontWeight.Normal else FontWeight.Bold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
        Text(
            text = notification.content ?: "",
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            fontSize = 14.sp
        )
        Text(text = date, fontSize = 12.sp, color = colorResource(R.color.colorTextThird))
    }
}
