/*
 * Matches doctors by id, but reports contents as always changed, so every row kept across an
 * update is rebound each time.
 */
package ru.jalnezo.simedpatientcommon.adapters.itemDiffCallback

import androidx.recyclerview.widget.DiffUtil

import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel

class DoctorWithFilterItemDiffCallback : DiffUtil.ItemCallback<DoctorModel>() {
    override fun areItemsTheSame(oldItem: DoctorModel, newItem: DoctorModel): Boolean {
        return oldItem.id == newItem.id
    }

    override fun areContentsTheSame(oldItem: DoctorModel, newItem: DoctorModel): Boolean {
        return false
    }
}
