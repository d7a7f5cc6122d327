/*
 * Tests that SettingsDBHelper keys each setting by clinic id as well as by name. Writes and
 * updates for one clinic leave the setting of the same name in another clinic untouched, and
 * reading a name a clinic lacks returns null.
 */
package ru.jalnezo.simedpatientcommon.core.database

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.jalnezo.simedpatientcommon.core.entities.MobileSetting

/**
 * Настройки хранятся отдельно для каждой клиники.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsDBTest {

    private lateinit var db: DBHelper

    @Before
    fun setUp() {
        db = DBHelper(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() {
        db.close()
    }

    @Test
    fun settingsOfOneClinicDoNotLeakIntoAnother() {
        val settings = SettingsDBHelper(db)
        settings.writeSetting(MobileSetting("UseTaxationRequests", "true"), 1, true)
        settings.writeSetting(MobileSetting("UseTaxationRequests", "false"), 2, true)
        settings.writeSetting(MobileSetting("MinHoursToCancel", "24"), 2, true)

        // Clinic 1's value goes from true to false while clinic 2 already holds false; the later
        // update of clinic 2 to true is what shows that clinic 1 is unaffected.
        settings.updateSetting(MobileSetting("UseTaxationRequests", "false"), 1, true)

        assertEquals("false", settings.readClinicSettingsAtName(1, "UseTaxationRequests").value)
        assertEquals("false", settings.readClinicSettingsAtName(2, "UseTaxationRequests").value)
        assertEquals("24", settings.readClinicSettingsAtName(2, "MinHoursToCancel").value)
        assertNull(settings.readClinicSettingsAtName(1, "MinHoursToCancel"))
        // Clinic 1 holds only the one setting written for it.
        assertEquals(1, settings.readClinicSettings(1).size)

        settings.updateSetting(MobileSetting("UseTaxationRequests", "true"), 2, true)
        assertEquals("false", settings.readClinicSettingsAtName(1, "UseTaxationRequests").value)
        assertEquals("true", settings.readClinicSettingsAtName(2, "UseTaxationRequests").value)
    }
}
