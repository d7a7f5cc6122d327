/*
 * Date helpers: they format epoch seconds, check typed ddMMyyyy digits, convert between string
 * formats and measure time from a string through DateTimeHelper. All members are stateless
 * companion functions.
 */
package ru.jalnezo.simedpatientcommon.utils

import android.annotation.SuppressLint
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper

class DateUtils {
    companion object {
        /** Seconds since 1970 as local "dd.MM.yyyy HH:mm". */
        fun fromTimestamp(seconds: Long): String =
            SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date(seconds * 1000))

        @SuppressLint("SimpleDateFormat")
        fun validateDate(date: String, outputFormat: String = "dd.MM.yyyy"): String? {
            if (date.length == 8) {
                val int = date.substring(4).toIntOrNull()
                val day = date.substring(0, 2).toIntOrNull()
                val month = date.substring(2, 4).toIntOrNull()

                if (int != null && int >= 1900 && int <= Calendar.getInstance()
                        .get(Calendar.YEAR)
                ) {
                    if (month != null && month <= 12 && month >= 1) {
                        if (day != null && day >= 1 && day <= 31) {
                            try {
                                // The non-lenient parse rejects days that pass the range checks
                                // but do not exist, such as "31022000".
                                val dateObj = SimpleDateFormat("ddMMyyyy", Locale.US).apply { isLenient = false }.parse(date)
                                if (dateObj != null) {
                                    // Rejects dates later than now, for example a later day of the
                                    // current year.
                                    if (dateObj <= Date()) {
                                        return SimpleDateFormat(outputFormat, Locale.US).format(dateObj)
                                    }
                                }
                            } catch (e: Exception) {
                            }
                        }
                    }
                }
            }
            return null
        }

        @SuppressLint("SimpleDateFormat")
        fun getCurrentDate(): Date {
            // Formatting and then parsing removes the time of day. The result is midnight today in
            // the default time zone.
            val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            return format.parse(format.format(Date()))!!
        }

        @SuppressLint("SimpleDateFormat")
        fun reformatDate(date: String, inputFormat: String = "yyyy-MM-dd", outputFormat: String = "dd.MM.yyyy"): String {
            // Any parse failure returns an empty string instead of throwing.
            return try {
                val dateObj = SimpleDateFormat(inputFormat, Locale.US).parse(date)
                if (dateObj != null) {
                    SimpleDateFormat(outputFormat, Locale.US).format(dateObj)
                } else {
                    ""
                }
            } catch (e: Exception) {
                ""
            }
        }

        fun reformatDate(date: String): String {
            return reformatDate(date, inputFormat = "yyyy-MM-dd", outputFormat = "dd.MM.yyyy")
        }

        fun hoursToDate(dateTime: String): Long {
            // Integer division rounds down, so 119 minutes gives 1 hour.
            return minutesToDate(dateTime) / 60
        }

        fun minutesToDate(dateTime: String): Long {
            val helper = DateTimeHelper()
            // Measures the minutes between the parsed value and a newly created DateTimeHelper, as
            // reported by differenceInMinutes.
            helper.Parce(dateTime)
            return helper.differenceInMinutes(DateTimeHelper())
        }
    }
}
