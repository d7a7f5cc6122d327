package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection;

/**
 * Row clicks of the worker list, reported by WorkerSelectRVAdapter to the fragment that shows it.
 */
public interface ItemClickWorker {
    /**
     * The worker is chosen for the record.
     */
    void clickRecord(WorkersHTTPLoader.WORKER worker);

    /**
     * The worker's info button was pressed.
     */
    void clickInfo(WorkersHTTPLoader.WORKER worker);
}
