/*
 * Opens the phone dialer prefilled with a given number, or with the first phone listed for the
 * default clinic, and shows a toast if starting the dialer fails.
 */
package ru.jalnezo.simedpatientcommon.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository

class IntentUtils {
    companion object {
        /**
         * ACTION_DIAL only fills in the dialer, and the user still places the call.
         */
        fun phoneCall(context: Activity, phone: String) {
            try {
                context.startActivity(Intent(
                    Intent.ACTION_DIAL,
                    Uri.fromParts("tel", phone, null)
                ))
            } catch (e: Exception) {
                // Posting to the UI thread lets the toast show even if this runs on another
                // thread.
                context.runOnUiThread {
                    Toast.makeText(
                        context,
                        "Не удалось совершить вызов",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }

        fun callClinic(context: Activity) {
            // With no default clinic nothing happens; otherwise the first line of phones (or the
            // resource fallback) is dialed, so "111\n222" dials "111".
            ClinicRepository.getInstance(context).getDefaultClinic()?.let {
                (it.phones ?: context.getString(R.string.clinic_phones))
                    .split("\n").firstOrNull()?.let {
                        phoneCall(context, it)
                    }
            }
        }
    }
}
