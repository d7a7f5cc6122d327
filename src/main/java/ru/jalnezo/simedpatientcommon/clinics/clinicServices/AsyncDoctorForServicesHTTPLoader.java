/*
 * Posts a filter naming a clinic, branch, doctor, reception kind and chosen services, and hands
 * the matching workers to an optional listener. The constructor builds the request body once;
 * doInBackground sends it, and onPostExecute passes the array on on the main thread.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicServices;

import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

import ru.jalnezo.simedpatientcommon.DataPathDefault;
import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection.WorkersHTTPLoader;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.network.HttpHelper;
import ru.jalnezo.simedpatientcommon.core.network.ResponseModel;

public class AsyncDoctorForServicesHTTPLoader extends AsyncTask<Void, Void, WorkersHTTPLoader.WORKER[]>{

    private final OnAsynchronousProcessingChangesListener listener;
    /**
     * Serialized as the POST body; it keeps a reference to the caller's servicesIds list rather
     * than a copy, so later changes to that list show up in the request.
     */
    private final GetAllMedicForServiceRequest model;
    private final String url;


    public AsyncDoctorForServicesHTTPLoader(Context context, OnAsynchronousProcessingChangesListener listener, int medorgId, int branchId, int doctId, int receptionKind, List<Integer> servicesIds){
        this.url = DataPathDefault.getServerUrl(context) + context.getResources().getString(R.string.all_medic_for_servies);
        this.listener = listener;
        this.model = new GetAllMedicForServiceRequest();
        this.model.medorgId = medorgId;
        this.model.doctId = doctId;
        this.model.branchId = branchId;
        this.model.receptionKind = receptionKind;
        this.model.services = servicesIds;
    }

    @Override
    protected WorkersHTTPLoader.WORKER[] doInBackground(Void... voids) {
        if(listener != null) {
            // Called on the worker thread before the request is sent.
            listener.doInBackground();
        }

        HttpHelper<WorkersHTTPLoader.WORKER[]> httpHelper = new HttpHelper<>();
        ResponseModel<WorkersHTTPLoader.WORKER[]> responseModel = httpHelper.SendPost(url, model, WorkersHTTPLoader.WORKER[].class);

        // A failed request yields null instead of partial data, and no onError call is made, so
        // the listener sees the failure only as a null array in onPostExecute.
        return responseModel.exception == null ? responseModel.data : null;
    }

    @Override
    protected void onPostExecute(WorkersHTTPLoader.WORKER[] workers) {
        super.onPostExecute(workers);
        if(listener != null) {
            // Runs on the main thread; workers is null when the request threw.
            listener.onPostExecute(workers);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if(listener != null) {
            listener.onCancelled();
        }
    }
}
