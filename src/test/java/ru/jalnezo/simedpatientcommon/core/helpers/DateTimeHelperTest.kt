/*
 * Checks DateTimeHelper directly. Parce reads day-first and year-first dates with an optional
 * time, and an empty string leaves the parsed date as it was. differenceInMinutes drops the
 * partial minute. Each test builds its own helper, so the tests share no state.
 */
package ru.jalnezo.simedpatientcommon.core.helpers

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DateTimeHelperTest {

    @Test
    fun parsesDayFirstAndYearFirstDatesAndTimes() {
        val helper = DateTimeHelper()
        helper.Parce("05-03-2027")
        assertEquals("05-03-2027", helper.shortDate)
        helper.Parce("2027-03-07", "09:05")
        assertEquals("07.03.2027", helper.shortDottedDate)
        assertEquals("09:05", helper.time)
    }

    @Test
    fun emptyInputLeavesTheDateUnchanged() {
        val helper = DateTimeHelper()
        helper.Parce("2027-12-31")
        helper.Parce("")
        assertEquals("2027-12-31", helper.shortFormattedDate)
    }

    @Test
    fun differenceInMinutesTruncatesTowardZero() {
        val begin = DateTimeHelper().setTime(2027, 0, 1, 10, 0, 0)
        // 90 seconds is 1.5 minutes, which is reported as 1.
        assertEquals(1L, begin.addSeconds(90).differenceInMinutes(begin))
        // -90 seconds gives -1, not -2, so the fraction is cut toward zero rather than floored.
        assertEquals(-1L, begin.addSeconds(-90).differenceInMinutes(begin.addSeconds(0)))
    }
}
