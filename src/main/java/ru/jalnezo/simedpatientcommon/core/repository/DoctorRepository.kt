/*
 * Keeps the stored doctor list in step with the list loaded from the clinic server and tells
 * observers when it changes. httpLoader starts an HTTP load for the clinic id read by
 * DataPathDefault. The listener hands a non-null result to httpUpdate. On an IO coroutine,
 * httpUpdate deletes stored doctors missing from that result, adds every received doctor, then
 * posts updateDoctorLD and emits State.PostHttp. getDoctor reads the database directly.
 */
package ru.jalnezo.simedpatientcommon.core.repository

import android.content.Context

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.clinics.clinicServices.AsyncDoctorsHTTPLoader
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener
import ru.jalnezo.simedpatientcommon.core.database.DBHelper
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel

class DoctorRepository(
    private val mContext: Context
) {

    sealed class State {
        object Empty : State()
        data class First(val workers: List<WorkerDataModel>) : State()
        data class PostHttp(val workers: List<DoctorModel>) : State()
        object Error : State()
    }

    /**
     * Starts as Empty; within this class only httpUpdate changes it, to PostHttp with the received
     * list.
     */
    private val _state = MutableStateFlow<State>(State.Empty)
    val state: StateFlow<State> = _state.asStateFlow()

    private val _updateDoctorLD = MutableLiveData<Unit>()
    val updateDoctorLD: LiveData<Unit> get() = _updateDoctorLD

    private val db = DBHelper(mContext)
    private val scope = CoroutineScope(Dispatchers.IO)

    private val listener = object : OnAsynchronousProcessingChangesListener<List<DoctorModel>> {
        override fun onPreExecute() {}
        override fun doInBackground() {}
        // A null result is ignored, so the database and state stay as they were; errors and
        // cancellation do nothing either.
        override fun onPostExecute(data: List<DoctorModel>?) {
            data?.let {
                httpUpdate(it)
            }
        }
        override fun onCancelled() {}
        override fun onError(ex: Exception?) {}
    }

    private fun httpUpdate(doctors: List<DoctorModel>) {
        scope.launch {
            // Example: stored ids 1, 2, 3 and received ids 2, 4 remove 1 and 3, then add 2 and 4.
            // An empty result removes every doctor reached through db.worker.
            val newDoctorIds = doctors.map { it.id }

            // Удаляем отсутствующих врачей
            db.worker.forEach {
                it.doctors.forEach { doctor ->
                    if (!newDoctorIds.contains(doctor.id)) {
                        db.removeDoctor(doctor.id)
                    }
                }
            }

            doctors.forEach {
                // A failing add is swallowed so the rest of the list is still stored.
                try {
                    db.addDoctor(it)
                } catch (e: Exception) {
                }
            }
            // Both signals fire only after all removals and adds have run.
            _updateDoctorLD.postValue(Unit)
            _state.emit(State.PostHttp(doctors))
        }
    }

    fun getDoctor(): List<DoctorModel> = db.doctors

    fun httpLoader() {
        AsyncDoctorsHTTPLoader(mContext, listener, DataPathDefault.clinicIdLoadFromXml(mContext)).execute()
    }

}
