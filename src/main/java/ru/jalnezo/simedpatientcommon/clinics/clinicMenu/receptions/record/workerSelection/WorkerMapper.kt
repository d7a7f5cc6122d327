/*
 * Builds the chain's WORKER from a WorkerDataModel. It passes the fields through in constructor
 * order, flattens the worker's doctors to their ids (an empty list when there are none), and
 * parses the free day when one is given.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection

import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper

/**
 * Turns a worker of the workers list into the WORKER that the record chain works with.
 */
object WorkerMapper {
    fun modelToHtpp(model: WorkerDataModel): WorkersHTTPLoader.WORKER {
        val worker = WorkersHTTPLoader.WORKER(
            model.workerId,
            model.GetFIO(),
            model.photo,
            model.description,
            model.specialization,
            model.qualification,
            model.services,
            model.recordPrepaidOnly,
            model.workWith,
            model.workWithAdult,
            model.workWithPediatrician,
            model.workWithPediatricianFrom,
            model.workWithPediatricianTo,
            ArrayList(model.doctors?.map { it.id } ?: emptyList())
        )
        // A null or blank free day leaves worker.freeDay unset. Otherwise DateTimeHelper parses it
        // and its calendar gives the Date.
        model.freeDay?.takeIf { it.isNotBlank() }?.let {
            worker.freeDay = DateTimeHelper().apply { Parce(it) }.calendar.time
        }
        return worker
    }
}
