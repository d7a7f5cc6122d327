package ru.jalnezo.simedpatientcommon.adapters.holder

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.MessageDialog

/**
 * Views are looked up once per holder, so the row layout must contain tv_datetime, tv_message,
 * iv_read, iv_image and pb.
 */
class MessageDialogHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
    val mDateTime: TextView = mView.findViewById(R.id.tv_datetime)
    val mContentView: TextView = mView.findViewById(R.id.tv_message)
    var mRead: ImageView = mView.findViewById(R.id.iv_read)
    var mImage: ImageView = mView.findViewById(R.id.iv_image)
    var mItem: MessageDialog? = null
    var mPb: ProgressBar = mView.findViewById(R.id.pb)
    var isLoading: Boolean = false

    override fun toString(): String {
        return super.toString() + " '" + mContentView.text + "'"
    }

}
