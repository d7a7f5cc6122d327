/*
 * Keeps a user's tax certificates and exposes those for one selected year as state flows. setUser
 * loads the certificates and their years on scope, then picks the year: that of a pending
 * certificate from setCurrentCert if it is found, else the earlier selection if still offered,
 * else the latest year. setYear and updateDocStatus both rebuild the filtered list, sorted by
 * guid.
 */
package ru.jalnezo.simedpatientcommon.taxCerts

import android.app.Application
import java.util.Calendar
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.core.database.ReceptionRecordDocumentsDBHelper
import ru.jalnezo.simedpatientcommon.core.entities.TaxCertificate
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.BaseViewModel

class TaxationListViewModel(application: Application) : BaseViewModel(application) {

    private val _taxation = MutableStateFlow(listOf<TaxCertificate>())
    private val _filteredTaxation = MutableStateFlow(listOf<TaxCertificate>())
    private val _currentCert = MutableStateFlow<String?>(null)
    private val _isLoading = MutableStateFlow(true)
    private val _year = MutableStateFlow(Calendar.getInstance().get(Calendar.YEAR))
    // Current year and the three preceding ones
    private val certYears = (0..3).map { Calendar.getInstance().get(Calendar.YEAR) - it }
    private val _availableYears = MutableStateFlow(certYears)

    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    val taxation: StateFlow<List<TaxCertificate>> = _filteredTaxation.asStateFlow()
    val year: StateFlow<Int> = _year.asStateFlow()
    val availableYears: StateFlow<List<Int>> = _availableYears.asStateFlow()

    fun setUser(user: UserDataModel) {
        _isLoading.value = true
        var currentYear = _year.value
        scope.launch {
            try {
                _taxation.value = db.getTaxationForUser(user.PatientId)
                // Merging drops duplicates and sorts ascending, so last() is the latest year; e.g.
                // database years [2019] plus 2024..2021 give [2019, 2021, 2022, 2023, 2024].
                _availableYears.value = (db.getTaxationYearsForUser(user.PatientId) + certYears).toSet().toList().sorted()
                _currentCert.value?.also {guid ->
                    _taxation.value.find { it.guid == guid }?.also {
                        currentYear = it.year
                        // The pending guid is cleared only when it matches a loaded certificate;
                        // otherwise it stays for the next setUser.
                        _currentCert.value = null
                    }
                }
                setYear(if( _availableYears.value.contains(currentYear)) currentYear else _availableYears.value.last())
            } finally {
                // Loading ends even if a database call throws.
                _isLoading.value = false
            }
        }
    }

    fun setYear(year: Int) {
        _year.value = year
        _filteredTaxation.value = _taxation.value.filter { it.year == year }.sortedBy { it.guid }
    }

    fun setCurrentCert(guid: String?) {
        _currentCert.value = guid
    }

    fun updateDocStatus(docGUID: String) {
        try {
            val db = ReceptionRecordDocumentsDBHelper(db)

            _taxation.value = _taxation.value.map {
                val file = it.file
                if (file?.documentGUID == docGUID)
                    // Uses the first document read for the certificate's guid; an empty result
                    // throws inside map, so _taxation keeps its old value.
                    it.clone(db.readAllDocumentsAtReceptionRecordGUID(it.guid)[0])
                else it
            }
            // Refilters so the exposed list shows the replaced entries.
            setYear(_year.value)
        }
        catch (e: Exception) {}
    }
}
