/*
 * Checks the two ways new clinic messages reach the phone: a Firebase push, and a polling alarm
 * scheduled by the main activity or the boot receiver. The tests read the alarms and notifications
 * Robolectric has recorded and fire them by hand, since nothing else sends them. A ticket created
 * on the ClinicServer gets the clinic's answer after a delay. That answer's title, looked up
 * through DBHelper, shows that a message was fetched and stored. Conditions are polled with the
 * main looper idled on each try, so work posted by services and receivers runs.
 */
package ru.jalnezo.simedpatientcommon.notifications

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.jalnezo.garmoniya.MainActivity
import ru.jalnezo.simedpatientcommon.core.database.DBHelper
import ru.jalnezo.simedpatientcommon.notifications.service.BackgroundAlarmReceiver
import ru.jalnezo.simedpatientcommon.notifications.service.FirebaseMessageService
import ru.jalnezo.simedpatientcommon.start.AndromedaBootReceiver
import ru.jalnezo.simedpatientcommon.start.SplashActivity
import ru.jalnezo.simedpatientcommon.testing.MainThreadEffects
import ru.jalnezo.simedpatientcommon.testing.ServerRule
import ru.jalnezo.simedpatientcommon.testing.SignedIn
import ru.jalnezo.simedpatientcommon.testing.waitForText

/** A push shows the clinic's new messages, whose tap opens the app on their screen; the main activity and boot schedule the poll. */
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PushAndPollingTest {
    // Effects run on the main thread, as on a device: the start page resumes its session after work on an IO thread,
    // and the main screen's effects may run before its first frame is laid out.
    @get:Rule
    val compose = createEmptyComposeRule(effectContext = MainThreadEffects)

    @get:Rule
    val server = ServerRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Robolectric's shadow of the alarm manager. Its scheduledAlarms lists the alarms the app has
     * set.
     */
    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    /** Waits for a condition outside the screen, letting the app's main thread run meanwhile. */
    private fun waitFor(condition: () -> Boolean) =
        compose.waitUntil(20_000) { shadowOf(android.os.Looper.getMainLooper()).idle(); condition() }

    /**
     * The titles of all messages DBHelper has stored on the device.
     */
    private fun storedTitles() = DBHelper(app).ReadAllNotifications().map { it.title }

    @Test
    fun pushShowsTheClinicsAnswerAndItsTapOpensTheTicket() {
        val patient = SignedIn.prepare(server.server!!, phone = "79001234567", surname = "Иванова", name = "Анна", patronymic = "Сергеевна",
            birthdate = "1990-04-12", gender = "Ж", role = null, clinic = false, settings = false)
        val ticket = SignedIn.createTicket(server.server!!, patient, categoryId = 4, topic = "Не приходит СМС")
        Thread.sleep(2_100) // the clinic answers after its delay

        // Robolectric builds and creates the service, which is then called directly with a push
        // whose data carries new=1.
        Robolectric.buildService(FirebaseMessageService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("clinic@fcm.googleapis.com").setMessageId("m1").addData("new", "1").build())
        waitFor { "Ответ на обращение №$ticket" in storedTitles() }
        // The push leads to a scheduled alarm. Firing every scheduled alarm's PendingIntent makes
        // the app post its system notification.
        waitFor { alarms.scheduledAlarms.isNotEmpty() }
        alarms.scheduledAlarms.toList().forEach { it.operation!!.send() }
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // "android.title" is the key of the notification's title extra.
        waitFor { notifications.allNotifications.any { it.extras.getString("android.title") == "Ответ на обращение №$ticket" } }
        val tap = notifications.allNotifications.first { it.extras.getString("android.title") == "Ответ на обращение №$ticket" }.contentIntent
        // The intent saved in the notification's content PendingIntent is the one a tap would
        // start.
        val opened = shadowOf(tap).savedIntent
        assertEquals(SplashActivity::class.java.name, opened.component!!.className)

        ActivityScenario.launch<SplashActivity>(opened).use {
            // Robolectric only records the activity the splash starts. That recorded intent is
            // launched by hand so the message's screen opens.
            waitFor { shadowOf(app).peekNextStartedActivity()?.component?.className == MainActivity::class.java.name }
            ActivityScenario.launch<MainActivity>(shadowOf(app).nextStartedActivity).use {
                // The ticket's topic and its status text show that the tap led to the ticket.
                compose.waitForText("Не приходит СМС", substring = true)
                compose.waitForText("зарегистрировано", substring = true)
            }
        }
    }

    @Test
    fun theMainActivitySchedulesThePollWhichLoadsTheClinicsNewMessage() {
        val patient = SignedIn.prepare(server.server!!, phone = "79001234567", surname = "Иванова", name = "Анна", patronymic = "Сергеевна",
            birthdate = "1990-04-12", gender = "Ж", role = null, unlocked = true, settings = false)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("Наши филиалы")
            // Among the scheduled alarms, the poll is the one whose PendingIntent targets
            // BackgroundAlarmReceiver.
            val poll = alarms.scheduledAlarms.firstOrNull {
                shadowOf(it.operation).savedIntent.component?.className == BackgroundAlarmReceiver::class.java.name
            }
            assertTrue("no polling alarm", poll != null)
            val ticket = SignedIn.createTicket(server.server!!, patient, categoryId = 4, topic = "Не приходит СМС")
            Thread.sleep(2_100) // the clinic answers after its delay
            // This is checked before the poll, so storing the answer below can be credited to the
            // poll.
            assertTrue("Ответ на обращение №$ticket" !in storedTitles())
            poll!!.operation!!.send()
            waitFor { "Ответ на обращение №$ticket" in storedTitles() }
        }
    }

    @Test
    fun bootSchedulesThePollAndAPollStoresTheNewMessages() {
        SignedIn.prepare(server.server!!, phone = "79001234567", surname = "Иванова", name = "Анна", patronymic = "Сергеевна",
            birthdate = "1990-04-12", gender = "Ж", role = null, clinic = false, settings = false)
        // The receiver is called directly with the boot-completed intent.
        AndromedaBootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        val poll = alarms.scheduledAlarms.firstOrNull {
            shadowOf(it.operation).savedIntent.component?.className == BackgroundAlarmReceiver::class.java.name
        }
        assertTrue("no polling alarm", poll != null)
        // Nothing is stored before the poll fires.
        assertTrue(storedTitles().isEmpty())
        poll!!.operation!!.send()
        // The two messages the server holds for a new patient arrive through the poll.
        waitFor { storedTitles().containsAll(listOf("Добро пожаловать в «Гармонию»", "Оцените приём")) }
    }
}
