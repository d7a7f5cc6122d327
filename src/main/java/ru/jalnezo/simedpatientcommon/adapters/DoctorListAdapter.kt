/*
 * Binds DoctorModel entries to ItemDoctorBinding rows through a DiffUtil-backed ListAdapter. The
 * host supplies the click callback and a StateFlow holding the search text. Each bind reads the
 * flow's current value to decide whether to list the services that matched; the flow is read, not
 * collected, so the matches in a row change only when that row is bound again.
 */
package ru.jalnezo.simedpatientcommon.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import kotlinx.coroutines.flow.StateFlow

import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel
import ru.jalnezo.simedpatientcommon.databinding.ItemDoctorBinding

/**
 * Специальности (врачебные должности) списком. Когда задан текст поиска и он найден не в
 * названии специальности, а в её услугах, под названием показываются совпавшие услуги.
 */
class DoctorListAdapter(diffCallback: DiffUtil.ItemCallback<DoctorModel>) :
    ListAdapter<DoctorModel, DoctorListAdapter.ViewHolder>(diffCallback) {

    private var onDoctorItemClick: ((DoctorModel) -> Unit)? = null
    private var filterFlow: StateFlow<String>? = null

    fun setOnDoctorItemClick(listener: (DoctorModel) -> Unit) {
        onDoctorItemClick = listener
    }

    /** The current search text is read from this flow on each bind. */
    fun setFilterFlow(filter: StateFlow<String>) {
        filterFlow = filter
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemDoctorBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val doctor = getItem(position)
        val binding = holder.binding
        binding.commDoctoritemTvText.text = doctor.name

        // With no flow set, the filter is empty and no services are listed; surrounding spaces are
        // trimmed, so "  ecg " matches as "ecg".
        val filter = filterFlow?.value.orEmpty().trim()
        // Services are listed only when the specialty name does not match, ignoring case. The
        // filter "card" against the name "Cardiologist" lists nothing, but against "Therapist"
        // with a service "Cardiogram" it lists that service. Null services and services with null
        // names never match.
        val matchedServices =
            if (filter.isEmpty() || doctor.name.orEmpty().contains(filter, true)) emptyList()
            else doctor.service.orEmpty().filter { it?.name?.contains(filter, true) == true }
        if (matchedServices.isEmpty()) {
            // Both branches set visibility and text, because a recycled row still holds the
            // previous doctor's state.
            binding.tvMatchService.visibility = View.GONE
            binding.tvMatchService.text = ""
        } else {
            binding.tvMatchService.visibility = View.VISIBLE
            // Each matched service goes on its own line.
            binding.tvMatchService.text = matchedServices.joinToString("\n") { it.name }
        }

        // The listener is read at click time, so one set after binding still applies; with none
        // set, a tap does nothing.
        binding.layoutClick.setOnClickListener { onDoctorItemClick?.invoke(doctor) }
    }

    class ViewHolder(val binding: ItemDoctorBinding) : RecyclerView.ViewHolder(binding.root)
}
