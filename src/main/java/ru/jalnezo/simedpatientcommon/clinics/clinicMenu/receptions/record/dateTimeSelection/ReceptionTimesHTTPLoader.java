/*
 * Posts a reception-times request to the server on a background thread and returns the bookable
 * time cells that fall inside the requested date window. Each AsyncTask callback first runs its
 * base implementation and then forwards to the optional listener. doInBackground sends the request
 * model and flattens the schedules of every worker in the reply into one list of cells. It keeps
 * only schedules dated between date_start and date_end and, when a branch is given, those of that
 * branch and organisation. A failed request, an unsuccessful reply or absent workers all give an
 * empty list rather than null.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.dateTimeSelection;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import ru.jalnezo.simedpatientcommon.DataPathDefault;
import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.controls.dateTimeRecordView.DateTimeRecordView;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper;
import ru.jalnezo.simedpatientcommon.core.network.HttpHelper;
import ru.jalnezo.simedpatientcommon.core.network.ResponseModel;

public class ReceptionTimesHTTPLoader extends AsyncTask<Void, Void, List<DateTimeRecordView.DateTimeReceptionRecordCell>> {

    private static final String TAG = "ReceptionDatesHTTPLoader";
    private final String url;
    private final ReceptionTimesRequestModel model;
    private final OnAsynchronousProcessingChangesListener listener;

    public ReceptionTimesHTTPLoader(Context context, OnAsynchronousProcessingChangesListener listener, ReceptionTimesRequestModel model) {
        // The full endpoint is fixed here from the server base plus the string resource, so one
        // task always targets one URL.
        url = DataPathDefault.getServerUrl(context) + context.getResources().getString(R.string.reception_times);
        this.model = model;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (this.listener != null) {
            this.listener.onPreExecute();
        }
    }

    @Override
    protected List<DateTimeRecordView.DateTimeReceptionRecordCell> doInBackground(Void... voids) {

        if (this.listener != null) {
            // AsyncTask runs this on its worker thread, so the listener's doInBackground must not
            // touch views.
            this.listener.doInBackground();
        }

        ResponseModel<ReceptionTimesResponseModel> responseModel = new HttpHelper<ReceptionTimesResponseModel>().SendPost(url, model, ReceptionTimesResponseModel.class);
        // Starting with an empty list means every failure path returns an empty list, and the
        // listener never receives null.
        List<DateTimeRecordView.DateTimeReceptionRecordCell> data = new ArrayList<>();
        // All three checks must pass: no transport exception, a parsed body, and the server's own
        // success flag.
        if (responseModel.exception == null && responseModel.data != null && responseModel.data.success) {
            DateTimeHelper leftDate = new DateTimeHelper();
            leftDate.Parce(model.date_start);

            DateTimeHelper rightDate = new DateTimeHelper();
            rightDate.Parce(model.date_end);

            if (responseModel.data.workers != null) {
                for (ResponseWorker worker : responseModel.data.workers) {
                    for (ResponseSchedule schedule : worker.schedule) {
                        // A branch_id of 0 turns the branch filter off. Otherwise both branch and
                        // organisation must match: with request branch 3 and medorg 7, a schedule
                        // with branch 3 and medorg 8 is skipped.
                        if (model.branch_id != 0) {
                            if (schedule.branch_id != model.branch_id || schedule.medorg_id != model.medorg_id) {
                                continue;
                            }
                        }
                        DateTimeHelper date = new DateTimeHelper();
                        date.Parce(schedule.date);
                        // Both comparisons accept zero, so a schedule dated exactly on date_start
                        // or date_end is kept.
                        if (date.CompareDate(leftDate) >= 0 && date.CompareDate(rightDate) <= 0) {
                            // Cells are appended in worker order and then schedule order, and
                            // duplicates are not merged.
                            data.addAll(schedule.cells);
                        }
                    }
                }
            }
        }

        return data;
    }

    @Override
    protected void onPostExecute(List<DateTimeRecordView.DateTimeReceptionRecordCell> dateTimeReceptionRecordCells) {
        super.onPostExecute(dateTimeReceptionRecordCells);

        if (this.listener != null) {
            this.listener.onPostExecute(dateTimeReceptionRecordCells);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        if (this.listener != null) {
            this.listener.onCancelled();
        }
    }

    @Override
    protected void onCancelled(List<DateTimeRecordView.DateTimeReceptionRecordCell> dateTimeReceptionRecordCells) {
        super.onCancelled(dateTimeReceptionRecordCells);

        if (this.listener != null) {
            this.listener.onCancelled();
        }
    }

    /**
     * The caller fills this before execute. Besides being sent, branch_id, medorg_id, date_start
     * and date_end are read back for local filtering.
     */
    public static class ReceptionTimesRequestModel {
        public int medorg_id;
        public int branch_id;
        public int doctor_id;
        public int worker_id;
        public int reception_kind;
        public String date_start;
        public String date_end;
    }

    public class ReceptionTimesResponseModel {
        public boolean success;
        public String message;
        public List<ResponseWorker> workers;
    }

    public class ResponseWorker {
        public int work_id;
        public String work_surname;
        public String work_name;
        public String work_patronimic;
        public int reception_duration;
        public List<ResponseSchedule> schedule;
    }

    public class ResponseSchedule {
        public int sched_id;
        public int worker_id;
        public int doctor_id;
        public String date;
        public int branch_id;
        public int medorg_id;
        public String time_begin;
        public String time_end;
        public List<DateTimeRecordView.DateTimeReceptionRecordCell> cells;
    }
}
