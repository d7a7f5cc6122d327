/*
 * Loads the services a doctor offers and delivers them to an optional listener through the
 * AsyncTask stages. The constructor substitutes the organization, doctor, reception kind,
 * department and branch ids into a string-resource template. doInBackground sends a GET and wraps
 * the parsed array in a list, and the result reaches the listener on the main thread in
 * onPostExecute.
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
import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel;
import ru.jalnezo.simedpatientcommon.core.network.HttpHelper;
import ru.jalnezo.simedpatientcommon.core.network.ResponseModel;

public class AsyncServiceHTTPLoader extends AsyncTask<Void, Void, List<ServiceModel>> {

    private OnAsynchronousProcessingChangesListener listener;
    private final int medorganizationId;
    private final int doctorId;
    private String url = "";

    /**
     * departmentId fills "{WORK_ID}" and branchId fills "{BRANCH_ID}"; for example, doctorId 45
     * turns every "{DOCT_ID}" into "45".
     */
    public AsyncServiceHTTPLoader(Context context, OnAsynchronousProcessingChangesListener listener, int medorganizationId, int doctorId, int departmentId, int receptionKind, int branchId)
    {
        this.medorganizationId = medorganizationId;
        this.doctorId = doctorId;
        url = DataPathDefault.getServerUrl(context) + context.getResources().getString(R.string.doctor_services);
        url = url.replace("{MEDORG_ID}", medorganizationId + "");
        url = url.replace("{DOCT_ID}", doctorId + "");
        url = url.replace("{RECEPTION_KIND}", receptionKind + "");

        url = url.replace("{WORK_ID}", departmentId + "");

        url = url.replace("{BRANCH_ID}", branchId + "");

        // Runs after all the substitutions and turns every literal "%26" into "&", so the request
        // carries real ampersand separators. The ids are plain integers, so none of them can
        // contain that sequence.
        url = url.replace("%26", "&");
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
    protected List<ServiceModel> doInBackground(Void... voids) {
        if(this.listener != null){
            // Called on the worker thread.
            this.listener.doInBackground();
        }
        String uuid = UUID.randomUUID().toString();
        ClientGUID GUIDHeader = new ClientGUID();
        GUIDHeader.GUID = uuid;
        HttpHelper httpHelper = new HttpHelper<ServiceModel[]>();
        ResponseModel<ServiceModel[]> responseModel = httpHelper.SendGet(url, ServiceModel[].class);
        if(responseModel.exception != null && this.listener != null) {
            // Reported from the worker thread; the listener then also gets onPostExecute with the
            // value returned below.
            this.listener.onError(httpHelper.LastException);
        }
        // null when there is no body; otherwise a fixed-size list backed by the parsed array.
        return responseModel.data != null ? Arrays.asList(responseModel.data): null;
    }

    @Override
    protected void onPostExecute(List<ServiceModel> serviceModels) {
        super.onPostExecute(serviceModels);
        if(this.listener != null) {
            // Main thread; the list may be null.
            this.listener.onPostExecute(serviceModels);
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
    protected void onCancelled(List<ServiceModel> serviceModels) {
        super.onCancelled(serviceModels);
        if(this.listener != null) {
            this.listener.onCancelled();
        }
    }
}
