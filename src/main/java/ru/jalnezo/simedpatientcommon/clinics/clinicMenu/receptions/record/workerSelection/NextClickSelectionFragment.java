package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection;

/**
 * Lets the Next button of the worker step read the worker chosen in the list.
 */
public interface NextClickSelectionFragment {
    /**
     * The chosen worker, or null when none is chosen.
     */
    WorkersHTTPLoader.WORKER nextWorkerReceptionRecord();
}
