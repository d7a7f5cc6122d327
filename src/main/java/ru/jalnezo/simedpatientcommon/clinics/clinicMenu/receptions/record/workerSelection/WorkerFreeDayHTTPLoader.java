/*
 * Loads the free appointment days for one worker in the background and hands the parsed result to
 * a listener. The constructor builds the request URL by filling placeholders in a string resource
 * template and appending the result to the server URL. doInBackground sends a GET through
 * HttpHelper, and the JSON comes back as the nested response classes at the end of the file. The
 * listener is told when background work starts, then gets the result or null on the UI thread, or
 * a cancel notice. Like any AsyncTask, an instance can be executed only once.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection;

import android.content.Context;
import android.os.AsyncTask;

import java.util.Date;
import java.util.List;

import ru.jalnezo.simedpatientcommon.DataPathDefault;
import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel;
import ru.jalnezo.simedpatientcommon.core.network.HttpHelper;
import ru.jalnezo.simedpatientcommon.core.network.ResponseModel;

public class WorkerFreeDayHTTPLoader extends AsyncTask<Void, Void, WorkerFreeDayHTTPLoader.FreeDaysAllMedicByWorkersResponse> {

    private final OnAsynchronousProcessingChangesListener<FreeDaysAllMedicByWorkersResponse> listener;
    private final String url;
    WorkerDataModel worker;

    public WorkerFreeDayHTTPLoader(Context context, OnAsynchronousProcessingChangesListener<FreeDaysAllMedicByWorkersResponse> listener,
                                   WorkerDataModel worker, int medorgBranchesId,
                                   int doctorId, int receptionKind) {
        // Each int becomes decimal text and replaces every copy of its placeholder; for example a
        // medorgId of 5 turns "{MEDORG_ID}" into "5".
        this.url = DataPathDefault.getServerUrl(context) + context.getResources().getString(R.string.free_days_all_medic_by_workers)
                .replace("{MEDORG_ID}", worker.medorgId + "")
                .replace("{BRA_ID}", medorgBranchesId + "")
                .replace("{DOCT_ID}", doctorId + "")
                .replace("{WORK_ID}", worker.workerId + "")
                .replace("{RECEPTION_KIND}", receptionKind + "");

        this.listener = listener;
        this.worker = worker;
    }

    /**
     * Takes the organisation and worker ids as plain ints rather than reading them from a
     * WorkerDataModel; the URL is built the same way as in the first constructor.
     */
    public WorkerFreeDayHTTPLoader(Context context,
                                   OnAsynchronousProcessingChangesListener<FreeDaysAllMedicByWorkersResponse> listener,
                                   int medorganisationId, int medorgBranchesId,
                                   int doctorId,
                                   int workerId, int receptionKind) {
        this.url = DataPathDefault.getServerUrl(context) + context.getResources().getString(R.string.free_days_all_medic_by_workers)
                .replace("{MEDORG_ID}", medorganisationId + "")
                .replace("{BRA_ID}", medorgBranchesId + "")
                .replace("{DOCT_ID}", doctorId + "")
                .replace("{WORK_ID}", workerId + "")
                .replace("{RECEPTION_KIND}", receptionKind + "");

        this.listener = listener;
        this.worker = worker;
    }

    @Override
    protected void onPostExecute(FreeDaysAllMedicByWorkersResponse worker) {
        super.onPostExecute(worker);
        if (this.listener != null)
            this.listener.onPostExecute(worker);
    }

    @Override
    protected FreeDaysAllMedicByWorkersResponse doInBackground(Void... voids) {
        // This runs on the background thread before the request is sent, so the listener must not
        // touch views here.
        if (listener != null)
            listener.doInBackground();

        HttpHelper<FreeDaysAllMedicByWorkersResponse> httpHelper = new HttpHelper<>();

        ResponseModel<FreeDaysAllMedicByWorkersResponse> response = httpHelper.SendGet(
                url,
                FreeDaysAllMedicByWorkersResponse.class
        );
        // A failed request gives null rather than an error callback, so listeners must check the
        // result for null.
        if (response.exception == null)
            return response.data;

        return null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (this.listener != null)
            this.listener.onCancelled();
    }

    /**
     * Response nesting: a list of workers, each with a list of entries, each holding a branch id
     * and a free day.
     */
    public class FreeDaysAllMedicByWorkersResponse {
        public List<WorkerWorkingDays> WorkerWorkingDaysList;
    }

    public class WorkerWorkingDays {
        public int Work_ID;
        public List<WorkingDayList> WorkingDayList;
    }

    public class WorkingDayList {
        public int Branch_ID;
        public Date FreeDay;
    }

}
