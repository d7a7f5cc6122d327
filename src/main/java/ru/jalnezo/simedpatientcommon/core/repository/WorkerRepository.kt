/*
 * Keeps a local database cache of workers in step with the server and publishes the results
 * through a StateFlow. The public networkUpdateWorker first emits the cached workers for a branch
 * on an IO coroutine, then starts an HTTP load whose listener passes the received list to the
 * private overload. That overload removes workers missing from the response, inserts or updates
 * the rest with their branch links, and reconciles their doctor links before emitting PostHttp.
 */
package ru.jalnezo.simedpatientcommon.core.repository

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener
import ru.jalnezo.simedpatientcommon.core.businessLogic.WorkersHTTPManager
import ru.jalnezo.simedpatientcommon.core.database.DBHelper
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel

class WorkerRepository(private val mContext: Context) {
    /**
     * First carries workers read from the database cache, and PostHttp carries the list received
     * from the server.
     */
    sealed class State {
        object Empty : State()
        data class First(val workers: List<WorkerDataModel>) : State()
        data class PostHttp(val workers: List<WorkerDataModel>) : State()
        object Error : State()
    }

    /**
     * The flow starts as Empty. As a StateFlow, it keeps only the latest value and skips an
     * emission equal to the current one.
     */
    private val _stateWorker: MutableStateFlow<State> = MutableStateFlow(State.Empty)
    val state: StateFlow<State> = _stateWorker.asStateFlow()

    private val db: DBHelper = DBHelper(mContext)
    private val workersHTTPManager = WorkersHTTPManager.getInstance(mContext)
    private val scope = CoroutineScope(Dispatchers.Default)
    val TAG = "WorkerRepository"

    /**
     * A branchId of 0 selects every cached worker. Any other value selects only the workers linked
     * to that branch.
     */
    fun getWorkerWithDb(branchId: Int): List<WorkerDataModel> {
        return if (branchId == 0) {
            db.worker
        } else {
            db.getWorkerBranchForBranch(branchId)
        }
    }

    fun networkUpdateWorker(branchId: Int) {
        //инициализация с бд
        scope.launch(Dispatchers.IO) {
            val workers = getWorkerWithDb(branchId)
            // When the cache is empty, nothing is emitted, so collectors keep the previous state
            // until the server reply arrives.
            if (workers.isNotEmpty())
                _stateWorker.emit(
                    State.First(
                        workers
                    )
                )

        }


        //запрос данных с сервера
        val listener: OnAsynchronousProcessingChangesListener<WorkerDataModel.WorkerListModel> =
            object : OnAsynchronousProcessingChangesListener<WorkerDataModel.WorkerListModel> {
                override fun onPreExecute() {}
                public override fun doInBackground() {}
                override fun onPostExecute(workers: WorkerDataModel.WorkerListModel?) {
                    // A null response, like onError, ends without emitting, so the state stays as
                    // it was.
                    if (workers == null) return
                    networkUpdateWorker(workers.workers, branchId)
                }

                override fun onCancelled() {}

                override fun onError(ex: Exception) {
                }
            }
        workersHTTPManager.StartHttpLoading(
            listener, DataPathDefault.clinicIdLoadFromXml(
                mContext
            ), branchId
        )
    }


    private fun addUpdateAllWorkers(workers: List<WorkerDataModel>) {
        workers.forEach {
            addUpdateWorker(it)
        }
    }

    private fun addUpdateWorker(worker: WorkerDataModel) {
        // Only the first match from findWorker is compared. Branch links are written before the
        // comparison, whether or not the worker changed.
        val list = db.findWorker(worker.workerId)
        val army: List<Int> = worker.branchIDs
        addWorkerBranch(
            worker.workerId,
            army
        )
        if (list.isNotEmpty()) {
            if (worker != list[0]) {
                //Если кеш и пришедшие данные не равны, то обновляем кеш
                db.editWorker(worker)
            }
        } else { // В кэше нет такого работника
            db.addWorker(worker)
        }
    }

    private fun updateWorkerDoctor(worker: WorkerDataModel) {
        val doctorsDb =
            db.getWorkerDoctor(worker.workerId)
                .map { it.id }.toHashSet()

        val doctorsHttp = worker.doctors
            .map { it.id }.toHashSet()

        // For example, with database links {1,2,3} and server links {2,4}: removing 2 succeeds, so
        // it is kept; 4 is added. Then 1 and 3, which are left in the set, are deleted.
        doctorsHttp.forEach { d ->
            //связь отсутствует в базе, добавляем
            if (doctorsDb.remove(d).not()) {
                db.addWorkerDoctor(worker.workerId, d)
            }
        }

        //удалям связи, которые были в базе до обновления, но не пришли
        doctorsDb.forEach { d ->
            db.removeWorkerDoctor(worker.workerId, d)
        }
    }

    private fun networkUpdateWorker(workers: List<WorkerDataModel>, branchId: Int) {
        scope.launch(Dispatchers.IO) {
            // workersDb holds every cached worker, not just those of this branch. With branchId 0,
            // a worker missing from the response loses its row and all its branch links. With
            // another branchId, it loses only its link to that branch.
            val workersHttp = workers.map { i -> i.workerId }.toSet()
            val workersDb = db.workerHashSet
            for (i in workersDb) {
                if (i !in workersHttp) {
                    if (branchId != 0) db.removeWorkerBranch(i, branchId)
                    if (branchId == 0) {
                        db.removeWorkerBranch(i)
                        db.removeWorker(i)
                    }

                }
            }
            // The database is fully updated before PostHttp is emitted, so collectors that re-read
            // the cache see the new data.
            addUpdateAllWorkers(workers)
            updateWorkerDoctrs(workers)
            //отсылаем обновления сразу же во вью
            _stateWorker.emit(State.PostHttp(workers))
        }

    }

    private fun updateWorkerDoctrs(workers: List<WorkerDataModel>) {
        workers.forEach {
            updateWorkerDoctor(it)
        }
    }

    /**
     * Makes one database call per branch id in the given list.
     */
    private fun addWorkerBranch(workerId: Int, branch: List<Int>) {
        for (i in branch) {
            db.addWorkerBranch(workerId, i)
        }
    }
}
