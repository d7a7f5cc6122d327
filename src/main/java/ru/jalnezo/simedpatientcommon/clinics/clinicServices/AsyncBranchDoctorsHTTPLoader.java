/*
 * Fetches the doctors of one clinic branch on a background thread and reports each stage to an
 * optional listener. The constructor builds the request URL once from the server base and a
 * string-resource template. doInBackground sends a GET and turns the returned array into a list,
 * and the main-thread callbacks pass the outcome on. AsyncTask calls onPreExecute, then
 * doInBackground off the main thread, then onPostExecute or, after a cancel, onCancelled.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicServices;

import android.content.Context;
import android.os.AsyncTask;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import ru.jalnezo.simedpatientcommon.DataPathDefault;
import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.entities.ClientGUID;
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel;
import ru.jalnezo.simedpatientcommon.core.network.HttpHelper;
import ru.jalnezo.simedpatientcommon.core.network.ResponseModel;

public class AsyncBranchDoctorsHTTPLoader extends AsyncTask<Void, Void, List<DoctorModel>> {

    /**
     * May be null, so every callback checks it before use.
     */
    private OnAsynchronousProcessingChangesListener listener;
    private final int medorganizationId;
    private String url = "";

    /**
     * Works like the five-argument form with the reception kind fixed at "0". String.replace swaps
     * every occurrence, so medorganizationId 12 and branchId 3 turn each "{MEDORG_ID}" into "12"
     * and each "{BRA_ID}" into "3".
     */
    public AsyncBranchDoctorsHTTPLoader(Context context, OnAsynchronousProcessingChangesListener listener, int medorganizationId, int branchId)
    {
        this.medorganizationId = medorganizationId;
        url = DataPathDefault.getServerUrl(context) + context.getResources().getString(R.string.all_branch_doctors);
        url = url.replace("{MEDORG_ID}", medorganizationId + "");
        url = url.replace("{BRA_ID}", branchId + "");
        url = url.replace("{RECEPTION_KIND}", "0");
        this.listener = listener;
    }

    /**
     * Puts the caller's receptionKind into "{RECEPTION_KIND}" instead of "0"; for example, 2
     * becomes "2".
     */
    public AsyncBranchDoctorsHTTPLoader(Context context, OnAsynchronousProcessingChangesListener listener, int medorganizationId, int branchId, int receptionKind)
    {
        this.medorganizationId = medorganizationId;
        url = DataPathDefault.getServerUrl(context) + context.getResources().getString(R.string.all_branch_doctors);
        url = url.replace("{MEDORG_ID}", medorganizationId + "");
        url = url.replace("{BRA_ID}", branchId + "");
        url = url.replace("{RECEPTION_KIND}", receptionKind + "");
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if(this.listener != null) {
            this.listener.onPreExecute();
        }
    }

    @Override
    protected List<DoctorModel> doInBackground(Void... voids) {
        if(this.listener != null){
            // Runs on the worker thread, so the listener must not touch views here.
            this.listener.doInBackground();
        }
        String uuid = UUID.randomUUID().toString();
        ClientGUID GUIDHeader = new ClientGUID();
        GUIDHeader.GUID = uuid;
        HttpHelper httpHelper = new HttpHelper<DoctorModel[]>();
        ResponseModel<DoctorModel[]> responseModel = httpHelper.SendGet(url, DoctorModel[].class);
        if(responseModel.exception != null && this.listener != null) {
            // The error is reported from the worker thread, and onPostExecute still follows with
            // whatever this method returns.
            this.listener.onError(httpHelper.LastException);
        }
        // Arrays.asList gives a fixed-size list backed by the array; a missing body yields null,
        // which reaches onPostExecute unchanged.
        return responseModel.data != null ? Arrays.asList(responseModel.data): null;
    }

    @Override
    protected void onPostExecute(List<DoctorModel> doctorModels) {
        super.onPostExecute(doctorModels);
        if(this.listener != null) {
            // Runs on the main thread, and the list may be null after a failed request.
            this.listener.onPostExecute(doctorModels);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if(this.listener != null) {
            this.listener.onCancelled();
        }
    }

    @Override
    protected void onCancelled(List<DoctorModel> doctorModels) {
        super.onCancelled(doctorModels);
        if(this.listener != null) {
            this.listener.onCancelled();
        }
    }
}
