/*
 * Matches services by id and treats a row as unchanged when its name and price are equal, so a
 * change in any other field alone doesn't rebind it.
 */
package ru.jalnezo.simedpatientcommon.adapters.itemDiffCallback

import androidx.recyclerview.widget.DiffUtil

import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel

class ServiceItemDiffCallback : DiffUtil.ItemCallback<ServiceModel>() {
    override fun areItemsTheSame(oldItem: ServiceModel, newItem: ServiceModel): Boolean {
        return oldItem.id == newItem.id
    }

    override fun areContentsTheSame(oldItem: ServiceModel, newItem: ServiceModel): Boolean {
        return oldItem.name == newItem.name && oldItem.price == newItem.price
    }

}
