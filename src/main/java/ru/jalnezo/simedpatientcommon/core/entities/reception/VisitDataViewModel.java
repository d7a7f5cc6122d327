/*
 * Bundles the clinic and worker models with date and time strings for one visit; all fields are
 * public and start null.
 */
package ru.jalnezo.simedpatientcommon.core.entities.reception;

import ru.jalnezo.simedpatientcommon.core.entities.ClinicDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel;

/**
 * Посещение для показа: клиника, работник, дата и время.
 */
public class VisitDataViewModel {
    public ClinicDataModel clinic;
    public WorkerDataModel worker;
    public String date;
    public String time;

    public VisitDataViewModel() {
    }
}
