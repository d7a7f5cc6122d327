/*
 * Robolectric tests of `DBHelper`. One test writes a version 69 database by hand and checks that
 * opening it keeps a document's bytes in the row when the documents folder cannot be made. The
 * other stores two clinics and their notifications, then lists one clinic's notifications through
 * `MessageDBRepository`.
 */
package ru.jalnezo.simedpatientcommon.core.database

import android.database.sqlite.SQLiteDatabase
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.jalnezo.simedpatientcommon.core.entities.ClinicDataModel
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp
import ru.jalnezo.simedpatientcommon.notifications.repository.MessageDBRepository
import java.io.File

/**
 * Байты документа посещения при обновлении БД с версии 69, уведомления клиники.
 */
@RunWith(RobolectricTestRunner::class)
class DocumentsAndMessagesDBTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun upgradeFrom69KeepsTheBytesOfADocumentWhoseFileIsNotSaved() {
        // These bytes are only compared after the upgrade.
        val bytes = byteArrayOf(37, 80, 68, 70, 1, 2, 3)
        // БД версии 69: у документа ещё нет столбцов document_path и document_status
        val path = app.getDatabasePath(DBHelper.DATABASE_NAME).apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(path, null).use { old ->
            old.execSQL("CREATE TABLE RECEPTION_DOCUMENT (_id INTEGER PRIMARY KEY AUTOINCREMENT, reception_guid TEXT, " +
                    "document_guid TEXT, document_title TEXT, document_file_name TEXT, document_hash TEXT, document_data BLOB)")
            old.execSQL("INSERT INTO RECEPTION_DOCUMENT (reception_guid, document_guid, document_title, document_file_name, " +
                    "document_hash, document_data) VALUES ('rec-1', 'doc-1', 'Заключение', 'doc-1.pdf', 'hash-1', ?)", arrayOf(bytes))
            // Marking the file as version 69 makes `DBHelper` run its upgrade from 69 when it
            // opens it.
            old.version = 69
        }
        // Папку documents не создать: на её месте файл
        File(app.filesDir, "documents").writeText("")

        // `use` closes the helper after the check. `single()` fails unless the upgrade left
        // exactly one document row.
        DBHelper(app).use { db ->
            val doc = ReceptionRecordDocumentsDBHelper(db).readAllDocuments(db.writableDatabase).single()
            assertNull(doc.documentPath)
            assertArrayEquals(bytes, doc.data)
        }
    }

    @Test
    fun allMessagesOfTheClinicAreListed() {
        // The helper is closed before the repository reads, so the rows must be on disk.
        DBHelper(app).use { db ->
            db.AddClinic(ClinicDataModel().apply { ClinicId = 7; Name = "Гармония" })
            db.AddClinic(ClinicDataModel().apply { ClinicId = 8; Name = "Другая" })
            // Clinic 8 gets a notification too, so listing clinic 7 must filter it out.
            listOf(7 to "Добро пожаловать", 8 to "Чужое", 7 to "Оцените приём").forEach { (clinic, title) ->
                db.AddNotification(NotificationApp().apply { clinicId = clinic; this.title = title })
            }
        }

        val messages = MessageDBRepository().LoadNotificationsAtClinicId(app, 7)

        // Новые первыми
        assertEquals(listOf("Оцените приём", "Добро пожаловать"), messages.map { it.notificationData.title })
        assertEquals(listOf(7, 7), messages.map { it.clinicData.ClinicId })
    }
}
