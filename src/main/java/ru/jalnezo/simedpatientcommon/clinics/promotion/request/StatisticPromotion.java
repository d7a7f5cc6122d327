/*
 * Reports promotion events to the server: a promotion shown, the user going from a promotion to
 * booking, and a record created from a promotion. Each method builds a body from the clinic id,
 * the promotion id and the current user's barcode and phone, and posts it through HttpAsyncHelper.
 * The reply is read as a String. The three listeners only log, so callers get no result and
 * nothing on screen depends on these calls.
 */
package ru.jalnezo.simedpatientcommon.clinics.promotion.request;

import android.content.Context;
import android.util.Log;

import ru.jalnezo.simedpatientcommon.DataPathDefault;
import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.clinics.promotion.model.OnCreateRecordFromPromotionRequest;
import ru.jalnezo.simedpatientcommon.clinics.promotion.model.OnShowPromotionRequest;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.businessLogic.UserDataManager;
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel;
import ru.jalnezo.simedpatientcommon.core.network.HttpAsyncHelper;

public class StatisticPromotion {

    public static final String TAG = "StatisticPromotion";
    private Context context;

    public StatisticPromotion(Context context) {
        this.context = context;
    }

    /**
     * Here id is the clinic id and idr is the promotion id. A current user must exist, because
     * PatientId and Phone are read from it directly. The post goes to the promotion_show path.
     */
    public void startHttpPromotionShow(Context context, int id, int idr){
        OnShowPromotionRequest model = new OnShowPromotionRequest();
        model.promoId = idr;
        model.medorgId = id;
        UserDataModel user = UserDataManager.getInstance(context).getCurrentUser();
        model.barcode = UserDataManager.getInstance(context).getBarcodeObserver(id, user.PatientId);
        model.phone = user.Phone;

        String url = DataPathDefault.getServerUrl(context),
                path = context.getResources().getString(R.string.promotion_show);
        new HttpAsyncHelper<String>(url + path, testStatisticListener)
                .post(model, String.class);
    }

    /**
     * Sends the same body as startHttpPromotionShow, but to the promotion_record_from_promotion
     * path. It has the same current-user requirement.
     */
    public void startStatisticHttpRecordFromPromotion(Context context, int id, int idr){
        OnShowPromotionRequest model = new OnShowPromotionRequest();
        model.promoId = idr;
        model.medorgId = id;
        UserDataModel user = UserDataManager.getInstance(context).getCurrentUser();
        model.barcode = UserDataManager.getInstance(context).getBarcodeObserver(id, user.PatientId);
        model.phone = user.Phone;

        String url = DataPathDefault.getServerUrl(context),
                path = context.getResources().getString(R.string.promotion_record_from_promotion);
        new HttpAsyncHelper<String>(url + path, testStatisticListener2)
                .post(model, String.class);
    }

    /**
     * Here idr is the promotion id and idrec is the id of the created record, which goes into the
     * body's idr field. The post goes to the promotion_create_record path and needs a current
     * user.
     */
    public void startHttpCreateRecordFromPromotion(Context context, int id, int idr, int idrec){
        OnCreateRecordFromPromotionRequest model = new OnCreateRecordFromPromotionRequest();
        model.promoId = idr;
        model.medorgId = id;
        UserDataModel user = UserDataManager.getInstance(context).getCurrentUser();
        model.barcode = UserDataManager.getInstance(context).getBarcodeObserver(id, user.PatientId);
        model.phone = user.Phone;
        model.idr = idrec;
        System.out.println(model);
        String url = DataPathDefault.getServerUrl(context),
                path = context.getResources().getString(R.string.promotion_create_record);
        new HttpAsyncHelper<String>(url + path, testStatisticListener3)
                .post(model, String.class);

    }

    /**
     * Handles the reply to a promotion-shown event. It logs the response body at info level and
     * any error at error level.
     */
    OnAsynchronousProcessingChangesListener<String> testStatisticListener = new OnAsynchronousProcessingChangesListener<String>() {
        @Override
        public void doInBackground() {

        }

        @Override
        public void onPreExecute() {

        }

        @Override
        public void onPostExecute(String data) {
            Log.i(TAG,"OnShow :" + data);
        }

        @Override
        public void onCancelled() {
        }

        @Override
        public void onError(Exception e) {
            Log.e(TAG, e.toString());
        }
    };

    /**
     * Handles the reply to a go-to-booking event. It logs the response body at info level and any
     * error at error level.
     */
    OnAsynchronousProcessingChangesListener<String> testStatisticListener2 = new OnAsynchronousProcessingChangesListener<String>() {
        @Override
        public void doInBackground() {

        }

        @Override
        public void onPreExecute() {

        }

        @Override
        public void onPostExecute(String data) {
            Log.i(TAG, "OnGoRecordFromPromotion :" + data);
        }

        @Override
        public void onCancelled() {
        }

        @Override
        public void onError(Exception e) {
            Log.e(TAG, e.toString());
        }
    };

    /**
     * Handles the reply to a record-created event. It logs the response body at info level and any
     * error at error level.
     */
    OnAsynchronousProcessingChangesListener<String> testStatisticListener3 = new OnAsynchronousProcessingChangesListener<String>() {
        @Override
        public void doInBackground() {

        }

        @Override
        public void onPreExecute() {

        }

        @Override
        public void onPostExecute(String data) {
            Log.i(TAG,"CreateRecordFromPromotion :" + data);
        }

        @Override
        public void onCancelled() {
        }

        @Override
        public void onError(Exception e) {
            Log.e(TAG, e.toString());
        }
    };


}
