/*
 * Names each step of the booking wizard as an enum constant, from the start screen through
 * confirmation, with two variants of worker selection.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

/**
 * Steps of the record chain, in the order ReceptionRecordViewModel walks them. SelectWorker and
 * SelectWorkerAndBranch differ only in whether the branch is picked together with the worker.
 */
enum class RecordPage {
    StartRecord,
    SelectDoctor,
    SelectServices,
    SelectWorker,
    SelectWorkerAndBranch,
    SelectDate,
    ConfirmRecord,
}
