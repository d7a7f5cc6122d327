/*
 * Backs the new-ticket screen. It loads categories for the clinic read from settings at
 * construction, then creates a ticket in two calls: the ticket with its topic, then the
 * description as a message. Results go out through read-only StateFlows. Work runs on
 * Dispatchers.IO inside viewModelScope, so it is cancelled when the view model is cleared. status
 * moves from null to Loading and ends in Success, PartialSuccess or Error; reset returns status
 * and problemId to null for the next ticket.
 */
package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.SLogger
import ru.jalnezo.simedpatientcommon.authorization.AuthorizationManager
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.api.ApiService
import ru.jalnezo.simedpatientcommon.core.api.requests.AddMessageToProblemRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.CreateProblemRequest
import ru.jalnezo.simedpatientcommon.core.database.DBHelper

/**
 * Создание обращения в поддержку: категории, обращение и его первое сообщение (описание)
 */
class AddProblemViewModel(application: Application) : AndroidViewModel(application) {
    private val TAG = "AddProblemViewModel"
    /**
     * Fixed at construction. Every request below uses this clinic.
     */
    private val medorgId: Int = DataPathDefault.clinicIdLoadFromXml(application)
    private val service: ApiService = ApiClient.getService(application)

    /**
     * Null means not loaded yet. An empty list means the load failed or the clinic has no
     * categories.
     */
    private val _categories = MutableStateFlow<List<ProblemCategory>?>(null)
    private val _status = MutableStateFlow<AddProblemStatus?>(null)
    /**
     * Set as soon as the ticket exists, even when its description then fails (PartialSuccess).
     */
    private val _problemId = MutableStateFlow<Long?>(null)

    val categories: StateFlow<List<ProblemCategory>?> = _categories.asStateFlow()
    val status: StateFlow<AddProblemStatus?> = _status.asStateFlow()
    val problemId: StateFlow<Long?> = _problemId.asStateFlow()

    fun loadFeedbackCategories() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                _categories.value = service.getFeedbackCategories(medorgId)
            } catch (e: Exception) {
                SLogger.e(TAG, "Не удалось загрузить категории обращений: ${e.message}")
                // Setting an empty list instead of leaving null lets a screen waiting for
                // categories stop waiting.
                _categories.value = listOf()
            }
        }
    }

    /**
     * Creates the ticket with its topic, then adds the description as its first message. A ticket
     * whose description could not be added ends in PartialSuccess.
     */
    fun createProblem(patientId: Int, category: ProblemCategory, text: String, description: String) {
        // Set on the calling thread before launch, so observers see Loading before any network
        // work starts.
        _status.value = AddProblemStatus.Loading
        viewModelScope.launch(Dispatchers.IO) {
            val context = getApplication<Application>()
            val barcode = AuthorizationManager.getUserBarcode(context, medorgId, patientId)
            // The main user's phone, or an empty string when there is no main user.
            val phone = DBHelper(context).mainUser?.Phone ?: ""
            // If creation fails, the catch returns from the coroutine. problemId stays null and no
            // message is sent.
            val id = try {
                service.createFeedbackProblem(
                    CreateProblemRequest(
                        medorgId = medorgId,
                        barcode = barcode,
                        phone = phone,
                        categoryId = category.id,
                        topic = text,
                    )
                ).problemId
            } catch (e: Exception) {
                SLogger.e(TAG, "Не удалось создать обращение: ${e.message}")
                _status.value = AddProblemStatus.Error
                return@launch
            }
            // The id is published before the description is sent, so it is known even in the
            // PartialSuccess case.
            _problemId.value = id
            // A blank description skips the second call. Example: "  " ends in Success with only
            // the topic stored.
            if (description.isBlank()) {
                _status.value = AddProblemStatus.Success
                return@launch
            }
            _status.value = try {
                // The description is sent as content type 1, text. Whatever the call returns is
                // ignored; only an exception changes the outcome.
                service.addFeedbackMessage(
                    AddMessageToProblemRequest(
                        medorgId = medorgId,
                        barcode = barcode,
                        phone = phone,
                        problemId = id,
                        message = description,
                        contentType = 1,
                    )
                )
                AddProblemStatus.Success
            } catch (e: Exception) {
                SLogger.e(TAG, "Не удалось добавить описание к обращению $id: ${e.message}")
                AddProblemStatus.PartialSuccess
            }
        }
    }

    /**
     * Categories are kept, so a second ticket needs no reload.
     */
    fun reset() {
        _status.value = null
        _problemId.value = null
    }
}
