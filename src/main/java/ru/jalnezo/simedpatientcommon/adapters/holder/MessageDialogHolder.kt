/*
 * Holds the views of one message row, looked up once when the holder is built, plus the bound
 * message and a loading flag for adapter code.
 */
package ru.jalnezo.simedpatientcommon.adapters.holder

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.MessageDialog

class MessageDialogHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
    /**
     * requireViewById throws if the id is missing, so any layout used with this holder must
     * contain all five views.
     */
    val mDateTime: TextView = ViewCompat.requireViewById(mView, R.id.tv_datetime)
    val mContentView: TextView = ViewCompat.requireViewById(mView, R.id.tv_message)
    var mRead: ImageView = ViewCompat.requireViewById(mView, R.id.iv_read)
    var mImage: ImageView = ViewCompat.requireViewById(mView, R.id.iv_image)
    /**
     * Null until adapter code assigns the message shown in this row.
     */
    var mItem: MessageDialog? = null
    var mPb: ProgressBar = ViewCompat.requireViewById(mView, R.id.pb)
    var isLoading: Boolean = false

    override fun toString(): String {
        return super.toString() + " '" + mContentView.text + "'"
    }

}
