/*
 * Sends the all-promotions POST through HttpAsyncHelper the moment it is built. Results come only
 * through the listener, and the object keeps no state.
 */
package ru.jalnezo.simedpatientcommon.clinics.promotion.request;

import android.content.Context;

import ru.jalnezo.simedpatientcommon.DataPathDefault;
import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.clinics.promotion.model.GetPromotionsRequest;
import ru.jalnezo.simedpatientcommon.clinics.promotion.model.GetPromotionsRequestResponse;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.network.HttpAsyncHelper;

public class RequestGetAllPromotion {

    public RequestGetAllPromotion(
            GetPromotionsRequest activeRequest,
            Context context, OnAsynchronousProcessingChangesListener<GetPromotionsRequestResponse> listener){
        String url = DataPathDefault.getServerUrl(context),
                path = context.getResources().getString(R.string.promotions_get_all);

        // The endpoint is the server URL joined with the promotions_get_all path, the same one
        // PromotionHTTPLoader uses.
        new HttpAsyncHelper<GetPromotionsRequestResponse>(url + path, listener)
                .post(activeRequest, GetPromotionsRequestResponse.class);
    }
}
