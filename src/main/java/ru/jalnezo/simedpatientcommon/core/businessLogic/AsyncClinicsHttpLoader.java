/*
 * Requests clinic data from the server on a background thread and relays each stage of the task to
 * an optional listener. The URL is fixed in the constructor: the all-clinics path when the id is
 * zero or negative, otherwise the single-clinic path with "{id}" substituted. The background step
 * sends a ClientGUID holding a new random UUID, passes any HTTP exception to onError, and returns
 * the response data cast to ClinicsDataModel. That result reaches the listener's onPostExecute on
 * the main thread.
 */
package ru.jalnezo.simedpatientcommon.core.businessLogic;

import android.content.Context;
import android.os.AsyncTask;

import java.util.UUID;

import ru.jalnezo.simedpatientcommon.DataPathDefault;
import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.entities.ClientGUID;
import ru.jalnezo.simedpatientcommon.core.entities.ClinicsDataModel;
import ru.jalnezo.simedpatientcommon.core.network.HttpHelper;
import ru.jalnezo.simedpatientcommon.core.network.ResponseModel;

public class AsyncClinicsHttpLoader extends AsyncTask<Void, Void, ClinicsDataModel> {
    private String url = "";
    private OnAsynchronousProcessingChangesListener listener;
    ClinicsDataModel clinics;
    private final int applicationClinicId;

    public AsyncClinicsHttpLoader(Context context, OnAsynchronousProcessingChangesListener listener
            , int applicationClinicId) {
        this.applicationClinicId = applicationClinicId;
        // Example: id 12 makes the clinic string's "{id}" become "12", and an id of 0 selects
        // all_clinics.
        if (applicationClinicId <= 0) {
            url = DataPathDefault.getServerUrl(context)
                    + context.getResources().getString(R.string.all_clinics);
        } else {
            url = DataPathDefault.getServerUrl(context)
                    + context.getResources().getString(R.string.clinic)
                    .replace("{id}",applicationClinicId + "");
        }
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
    protected ClinicsDataModel doInBackground(Void... voids) {

        if (listener != null) {
            // Called on the worker thread, not the main thread, so the listener's doInBackground
            // must not touch views.
            listener.doInBackground();
        }
        String one = UUID.randomUUID().toString();
        ClientGUID clientGUID = new ClientGUID();
        clientGUID.GUID = one;
        HttpHelper httpHelper = new HttpHelper();
        ResponseModel model = httpHelper.SendPost(url, clientGUID, ClinicsDataModel.class);
        // Reporting the error does not stop the method; model.data is still cast and returned.
        if (httpHelper.LastException != null) {
            listener.onError(httpHelper.LastException);
        }
        clinics = (ClinicsDataModel) model.data;
        return clinics;
    }

    @Override
    protected void onPostExecute(ClinicsDataModel modelClinic) {
        super.onPostExecute(modelClinic);

        if (listener != null) {
            listener.onPostExecute(modelClinic);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        if (listener != null) {
            listener.onCancelled();
        }
    }

    /**
     * Either cancellation path calls the listener's single onCancelled without passing the partial
     * result.
     */
    @Override
    protected void onCancelled(ClinicsDataModel anObject) {
        super.onCancelled(anObject);

        if (listener != null) {
            listener.onCancelled();
        }
    }
}
