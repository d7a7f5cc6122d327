/*
 * Fetches one full promotion from the promotions_get_one endpoint on an AsyncTask worker and
 * passes it to the listener on the main thread. It can take a prebuilt request model, or build one
 * from a clinic id, a promotion id and the current user's barcode and phone. Failures reach the
 * listener as a null result, never through onError.
 */
package ru.jalnezo.simedpatientcommon.clinics.promotion.request;

import android.content.Context;
import android.os.AsyncTask;

import ru.jalnezo.simedpatientcommon.DataPathDefault;
import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.clinics.promotion.model.GetPromotionRequest;
import ru.jalnezo.simedpatientcommon.clinics.promotion.model.Promotion;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.businessLogic.UserDataManager;
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel;
import ru.jalnezo.simedpatientcommon.core.network.HttpHelper;
import ru.jalnezo.simedpatientcommon.core.network.ResponseModel;

public class PromotionOneHttpLoader extends AsyncTask<Void, Void, Promotion> {

    private static final String TAG = "PromotionHTTPLoader";

    private GetPromotionRequest model;
    private final OnAsynchronousProcessingChangesListener<Promotion> listener;

    private final String url;

    /**
     * The model is sent as given, so the caller must fill in the barcode and phone if the server
     * needs them.
     */
    public PromotionOneHttpLoader(Context context,
                                  GetPromotionRequest model,
                                  OnAsynchronousProcessingChangesListener<Promotion> listener){
        String url = DataPathDefault.getServerUrl(context);

        String path = context.getResources().getString(R.string.promotions_get_one);
        this.url = url + path;
        this.model = model;
        this.listener = listener;
    }

    /**
     * A current user must exist when this constructor runs, because PatientId and Phone are read
     * from it directly. PromotionViewModel.getPromotion checks for the user before calling this.
     */
    public PromotionOneHttpLoader(Context context,
                                  int medorgId, int promoId,
                                  OnAsynchronousProcessingChangesListener<Promotion> listener){
        String url = DataPathDefault.getServerUrl(context);

        String path = context.getResources().getString(R.string.promotions_get_one);
        this.url = url + path;
        this.listener = listener;

        GetPromotionRequest model =  new GetPromotionRequest();
        model.medorgId = medorgId;
        model.promoId = promoId;

        UserDataModel user = UserDataManager.getInstance(context).getCurrentUser();

        model.barcode = UserDataManager.getInstance(context).getBarcodeObserver(medorgId, user.PatientId);
        model.phone = user.Phone;

        this.model = model;
    }



    @Override
    protected Promotion doInBackground(Void... voids) {
        // This hook runs on the worker thread, so the listener must not touch views from it.
        if(listener != null) listener.doInBackground();

        ResponseModel<Promotion> response;
        HttpHelper<Promotion> http = new HttpHelper<>();

        response = http.SendPost(url, this.model, Promotion.class);
        // A request that failed yields null here instead of an exception.
        if(response.exception == null){
            return response.data;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Promotion promotion) {
        super.onPostExecute(promotion);
        // A null result is forwarded as is, so listeners must treat null as failure.
        if(listener != null){
            listener.onPostExecute(promotion);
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
