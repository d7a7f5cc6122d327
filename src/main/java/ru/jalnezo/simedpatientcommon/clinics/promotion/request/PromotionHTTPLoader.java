/*
 * Runs the all-promotions POST for a prebuilt GetPromotionsRequest on an AsyncTask worker and
 * hands the parsed response to the listener on the main thread. The listener's doInBackground hook
 * runs on the worker thread before the request is sent. A request that fails, or one with no body,
 * produces no callback at all.
 */
package ru.jalnezo.simedpatientcommon.clinics.promotion.request;

import android.content.Context;
import android.os.AsyncTask;

import ru.jalnezo.simedpatientcommon.DataPathDefault;
import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.clinics.promotion.model.GetPromotionsRequest;
import ru.jalnezo.simedpatientcommon.clinics.promotion.model.GetPromotionsRequestResponse;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.network.HttpHelper;
import ru.jalnezo.simedpatientcommon.core.network.ResponseModel;

public class PromotionHTTPLoader extends AsyncTask<Void, Void, GetPromotionsRequestResponse> {

    private static final String TAG = "PromotionHTTPLoader";

    private final OnAsynchronousProcessingChangesListener<GetPromotionsRequestResponse> listener;
    private final String url;
    private final GetPromotionsRequest model;

    public PromotionHTTPLoader(Context context,
                               GetPromotionsRequest model,
                               OnAsynchronousProcessingChangesListener<GetPromotionsRequestResponse> listener) {
        String url = DataPathDefault.getServerUrl(context);

        String path = context.getResources().getString(R.string.promotions_get_all);
        this.model = model;
        this.url = url + path;
        this.listener = listener;
    }

    @Override
    protected GetPromotionsRequestResponse doInBackground(Void... args) {
        if(listener != null) listener.doInBackground();

        ResponseModel<GetPromotionsRequestResponse> response;
        HttpHelper<GetPromotionsRequestResponse> http = new HttpHelper<>();

        // The endpoint is the server URL joined with the promotions_get_all path, fixed at
        // construction.
        response = http.SendPost(url, this.model, GetPromotionsRequestResponse.class);
        // A request that failed yields null here instead of an exception.
        if(response.exception == null){
            return response.data;
        }
        return null;
    }

    @Override
    protected void onPostExecute(GetPromotionsRequestResponse allPromotionResponse) {
        super.onPostExecute(allPromotionResponse);
        // A null result is not forwarded, so onError and onPostExecute are never called on
        // failure.
        if(listener != null && allPromotionResponse != null){
            listener.onPostExecute(allPromotionResponse);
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
