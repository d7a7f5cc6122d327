/*
 * Fetches, on a background thread, the branches for one doctor and reception kind through a GET
 * request. The organisation, doctor and kind ids are substituted into a resource URL template. The
 * lifecycle callbacks forward to the optional listener. doInBackground returns the parsed array,
 * or null when the request throws. onPostExecute replaces null with an empty array, so the
 * listener always gets an array.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import ru.jalnezo.simedpatientcommon.DataPathDefault;
import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.network.HttpHelper;
import ru.jalnezo.simedpatientcommon.core.network.ResponseModel;

public class DoctorBranchesHTTPLoader extends AsyncTask<Void, Void, BranchReceptionRecordModel[]> {

    private static final String TAG = "DoctorBranchesHTTPLoader";
    private final String url;
    private OnAsynchronousProcessingChangesListener<BranchReceptionRecordModel[]> listener;

    public DoctorBranchesHTTPLoader(Context context, OnAsynchronousProcessingChangesListener<BranchReceptionRecordModel[]> listener, int medorg_id, int doctor, int reception_kind) {
        // The replace calls bind to the resource string only, before it is joined to the server
        // base. With medorg 5 and doctor 12, a template segment "{MEDORG_ID}/{DOCT_ID}" becomes
        // "5/12".
        url =
                DataPathDefault.getServerUrl(context) + context.getResources().getString(R.string.doctor_branches)
                    .replace("{MEDORG_ID}", medorg_id + "")
                    .replace("{DOCT_ID}", doctor + "")
                    .replace("{RECEPTION_KIND}", reception_kind + "");
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (listener != null) {
            listener.onPreExecute();
        }
    }

    @Override
    protected BranchReceptionRecordModel[] doInBackground(Void... voids) {

        if (listener != null) {
            listener.doInBackground();
        }

        List<BranchReceptionRecordModel> result = new ArrayList<>();

        // An array class token lets HttpHelper parse the reply as a JSON array of branches.
        Class<BranchReceptionRecordModel[]> actualClazz = BranchReceptionRecordModel[].class;

        HttpHelper<BranchReceptionRecordModel[]> httpHelper = new HttpHelper<>();
        ResponseModel<BranchReceptionRecordModel[]> response = httpHelper.SendGet(url, actualClazz);
        // Without an exception the parsed data is returned as is, and that data may itself be
        // null; onPostExecute covers that case.
        if (response.exception == null) {
            return response.data;
        }

        return null;
    }

    @Override
    protected void onPostExecute(BranchReceptionRecordModel[] branchReceptionRecordModels) {
        super.onPostExecute(branchReceptionRecordModels);

        // Normalising null here covers both a request error and an empty body.
        if (branchReceptionRecordModels == null) {
            branchReceptionRecordModels = new BranchReceptionRecordModel[0];
        }

        if (listener != null) {
            listener.onPostExecute(branchReceptionRecordModels);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        if (listener != null) {
            listener.onCancelled();
        }
    }

    @Override
    protected void onCancelled(BranchReceptionRecordModel[] branchReceptionRecordModels) {
        super.onCancelled(branchReceptionRecordModels);

        // The no-argument listener call means a cancelled load never delivers its branches.
        if (listener != null) {
            listener.onCancelled();
        }
    }

    public class WorkingDayList{
        public String dateTime;
    }
}
