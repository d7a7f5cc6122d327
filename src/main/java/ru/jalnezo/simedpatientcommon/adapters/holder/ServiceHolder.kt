/*
 * Caches the four views of a service row, the container plus name, price and code texts, so
 * binding code reads fields instead of searching the view tree.
 */
package ru.jalnezo.simedpatientcommon.adapters.holder

import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView

import ru.jalnezo.simedpatientcommon.R

class ServiceHolder(view: View) : RecyclerView.ViewHolder(view) {

    val constrainLayout: ConstraintLayout

    val nameView: TextView
    val priceView: TextView
    val codeView: TextView

    /**
     * Each lookup throws if the inflated layout lacks that id.
     */
    init {
        constrainLayout = ViewCompat.requireViewById(view, R.id.cl_item_service)
        nameView = ViewCompat.requireViewById(view, R.id.comm_serviceitem_tv_text)
        priceView = ViewCompat.requireViewById(view, R.id.comm_serviceitem_tv_price)
        codeView = ViewCompat.requireViewById(view, R.id.comm_service_tv_serviceitem_code)
    }
}
