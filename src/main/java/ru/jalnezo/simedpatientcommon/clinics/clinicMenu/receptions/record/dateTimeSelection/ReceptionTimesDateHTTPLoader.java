/*
 * Posts a ReceptionTimesRequestModel to the reception_times endpoint and hands the reply, typed as
 * ReceptionTimesResponseModel, to the listener on the main thread. The task does not call the
 * listener's onPreExecute or doInBackground, so callers set any loading state themselves before
 * execute. Errors are not passed to onError: a failed request reaches onPostExecute as null.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.dateTimeSelection;

import android.content.Context;
import android.os.AsyncTask;

import ru.jalnezo.simedpatientcommon.DataPathDefault;
import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.network.HttpHelper;
import ru.jalnezo.simedpatientcommon.core.network.ResponseModel;

public class ReceptionTimesDateHTTPLoader extends AsyncTask<Void, Void, ReceptionTimesHTTPLoader.ReceptionTimesResponseModel> {
    private final String url;
    private final ReceptionTimesHTTPLoader.ReceptionTimesRequestModel model;
    private final OnAsynchronousProcessingChangesListener listener;

    public ReceptionTimesDateHTTPLoader(Context context, OnAsynchronousProcessingChangesListener listener, ReceptionTimesHTTPLoader.ReceptionTimesRequestModel receptionTimesRequestModel){
        // The URL is built once here from the server address and a string resource, so the context
        // is only needed in the constructor.
        String protocol = DataPathDefault.getServerUrl(context);
        url = protocol + context.getResources().getString(R.string.reception_times);
        this.model = receptionTimesRequestModel;
        this.listener = listener;
    }

    @Override
    protected ReceptionTimesHTTPLoader.ReceptionTimesResponseModel doInBackground(Void... voids) {
        ReceptionTimesHTTPLoader.ReceptionTimesResponseModel models = null;
        HttpHelper httpHelper = new HttpHelper();
        ResponseModel response = httpHelper.SendPost(url, model, ReceptionTimesHTTPLoader.ReceptionTimesResponseModel.class);
        // Any exception leaves models null, and that null is what onPostExecute passes on.
        if (response.exception == null){
            models = (ReceptionTimesHTTPLoader.ReceptionTimesResponseModel) response.data;
        }
        return models;
    }

    @Override
    protected void onPostExecute(ReceptionTimesHTTPLoader.ReceptionTimesResponseModel models){
        super.onPostExecute(models);
        if (listener != null){
            listener.onPostExecute(models);
        }
    }

    /**
     * Relays cancellation so the caller can clear its loading indicators.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (listener != null){
            listener.onCancelled();
        }
    }
}
