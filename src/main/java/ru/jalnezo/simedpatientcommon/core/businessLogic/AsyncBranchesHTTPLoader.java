/*
 * Fetches the branch list from the server in the background and reports each stage to an optional
 * listener. The constructor picks the endpoint: the all-branches path for a clinic id of zero or
 * below, otherwise the clinic-branches path with "{id}" replaced. doInBackground posts a fresh
 * random UUID wrapped in ClientGUID, passes any HTTP exception to onError, and returns the
 * response data cast to BranchesDataModel. onPostExecute then hands that result to the listener on
 * the main thread.
 */
package ru.jalnezo.simedpatientcommon.core.businessLogic;

import android.content.Context;
import android.os.AsyncTask;

import java.util.UUID;

import ru.jalnezo.simedpatientcommon.DataPathDefault;
import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.entities.BranchesDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.ClientGUID;
import ru.jalnezo.simedpatientcommon.core.network.HttpHelper;
import ru.jalnezo.simedpatientcommon.core.network.ResponseModel;

public class AsyncBranchesHTTPLoader extends AsyncTask<Void, Void, BranchesDataModel> {
    private String url = "";
    private OnAsynchronousProcessingChangesListener<BranchesDataModel> listener;
    BranchesDataModel branches;
    private final int applicationClinicId;

    public AsyncBranchesHTTPLoader(Context context, OnAsynchronousProcessingChangesListener<BranchesDataModel> listener
            , int applicationClinicId) {
        this.applicationClinicId = applicationClinicId;
        this.listener = listener;
        // Example: id 7 turns the clinic_branches string's "{id}" into "7", while an id of 0 or -1
        // selects all_branches instead.
        if (applicationClinicId <= 0) {
            url = DataPathDefault.getServerUrl(context)
                    + context.getResources().getString(R.string.all_branches);
        } else {
            url = DataPathDefault.getServerUrl(context)
                    + context.getResources().getString(R.string.clinic_branches)
                    .replace("{id}",applicationClinicId + "");
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (listener != null) {
            listener.onPreExecute();
        }
    }

    @Override
    protected BranchesDataModel doInBackground(Void... voids) {

        if (listener != null) {
            // Runs on the background thread, so the listener's doInBackground must not touch
            // views.
            listener.doInBackground();
        }
        // Each request carries a new random identifier.
        String one = UUID.randomUUID().toString();
        ClientGUID clientGUID = new ClientGUID();
        clientGUID.GUID = one;
        HttpHelper httpHelper = new HttpHelper();
        ResponseModel model = httpHelper.SendPost(url, clientGUID, BranchesDataModel.class);
        // The error is reported here, but execution continues and the result is still read from
        // model.data.
        if (httpHelper.LastException != null) {
            listener.onError(httpHelper.LastException);
        }
        branches = (BranchesDataModel) model.data;
        return branches;
    }

    @Override
    protected void onPostExecute(BranchesDataModel modelClinic) {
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
     * Both cancellation callbacks map to the listener's single onCancelled, so a partial result is
     * not passed on.
     */
    @Override
    protected void onCancelled(BranchesDataModel anObject) {
        super.onCancelled(anObject);

        if (listener != null) {
            listener.onCancelled();
        }
    }
}
