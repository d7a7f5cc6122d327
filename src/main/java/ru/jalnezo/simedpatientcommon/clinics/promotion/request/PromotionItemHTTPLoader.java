/*
 * Fetches one promotion content item on an AsyncTask worker. The constructor builds the request
 * body from the clinic id, the content item id and the current user's barcode and phone. The
 * response, or null on failure, goes to the listener's onPostExecute on the main thread.
 */
package ru.jalnezo.simedpatientcommon.clinics.promotion.request;

import android.content.Context;
import android.os.AsyncTask;

import ru.jalnezo.simedpatientcommon.DataPathDefault;
import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.clinics.promotion.model.PromotionContentItem;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.businessLogic.UserDataManager;
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel;
import ru.jalnezo.simedpatientcommon.core.network.HttpHelper;
import ru.jalnezo.simedpatientcommon.core.network.ResponseModel;

public class PromotionItemHTTPLoader extends AsyncTask<Void, Void, PromotionContentItem> {

    private static final String TAG = "PromotionItemHTTPLoader";

    private final OnAsynchronousProcessingChangesListener<PromotionContentItem> listener;
    private GetPromotionContentItem model;
    private final String url;

    /**
     * Here id is the clinic id and idr is the content item id. A current user must exist at
     * construction, because PatientId and Phone are read from it directly.
     */
    public PromotionItemHTTPLoader(Context context,
                                   int id, int idr,
                                   OnAsynchronousProcessingChangesListener<PromotionContentItem> listener){
        String url = DataPathDefault.getServerUrl(context);
        String path = context.getResources().getString(R.string.promotion_get_contentItem);
        String address = url + path;
        // The full endpoint is the server URL joined with the promotion_get_contentItem path.
        this.url = address;


        UserDataModel user = UserDataManager.getInstance(context).getCurrentUser();

        model = new GetPromotionContentItem();
        model.medorgId = id;
        model.barcode = UserDataManager.getInstance(context).getBarcodeObserver(id, user.PatientId);
        model.phone = user.Phone;
        model.promoContId = idr;
        this.listener = listener;
    }

    @Override
    protected PromotionContentItem doInBackground(Void... voids) {
        // The listener's doInBackground hook is not called from this loader.
        ResponseModel<PromotionContentItem> response;
        HttpHelper<PromotionContentItem> http = new HttpHelper<>();
        response = http.SendPost(url, this.model, PromotionContentItem.class);
        // A request that failed yields null instead of an exception.
        if(response.exception == null){
            return response.data;
        }
        return null;
    }

    @Override
    protected void onPostExecute(PromotionContentItem promotionContentItem) {
        super.onPostExecute(promotionContentItem);
        // Unlike PromotionHTTPLoader, a null result is forwarded, so listeners must handle null as
        // failure.
        if(listener != null){
            listener.onPostExecute(promotionContentItem);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if(listener != null){
            listener.onCancelled();
        }
    }
}
