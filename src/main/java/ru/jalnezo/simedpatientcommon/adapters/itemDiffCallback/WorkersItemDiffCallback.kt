/*
 * Matches worker rows by workerId, so a changed id means remove and insert, and rebinds a kept row
 * only when the whole WorkerDataModel differs.
 */
package ru.jalnezo.simedpatientcommon.adapters.itemDiffCallback

import androidx.recyclerview.widget.DiffUtil

import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel

class WorkersItemDiffCallback : DiffUtil.ItemCallback<WorkerDataModel>() {
    override fun areItemsTheSame(oldItem: WorkerDataModel, newItem: WorkerDataModel): Boolean {
        return oldItem.workerId == newItem.workerId
    }

    override fun areContentsTheSame(oldItem: WorkerDataModel, newItem: WorkerDataModel): Boolean {
        return oldItem == newItem
    }
}
