package ru.jalnezo.simedpatientcommon.clinics.promotion.model;

import android.content.Context;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.List;

import ru.jalnezo.simedpatientcommon.DataPathDefault;
import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.businessLogic.UserDataManager;
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel;
import ru.jalnezo.simedpatientcommon.core.network.HttpAsyncHelper;

/**
 * Holds the promotion list and one promotion content item as LiveData. The content item is filled
 * only through the listener-less startHttpLoaderOneItem overload.
 */
public class PromotionViewModel extends ViewModel {

    private MutableLiveData<List<Promotion>> promotions;
    private MutableLiveData<PromotionContentItem> promotionContentItem;

    /**
     * Receives the result of the three-argument startHttpLoaderOneItem. postValue may be called
     * from any thread, so this does not depend on which thread HttpAsyncHelper calls back on.
     */
    OnAsynchronousProcessingChangesListener onProcessingItem = new OnAsynchronousProcessingChangesListener() {
        @Override
        public void onPostExecute(Object data) {
            try{
                // A payload that is not a PromotionContentItem, or any other exception, is dropped
                // here, and the LiveData keeps its previous value.
                promotionContentItem.postValue((PromotionContentItem) data);
            }catch (Exception ignored){

            }
        }

        @Override
        public void doInBackground() {

        }

        @Override
        public void onPreExecute() {

        }

        @Override
        public void onCancelled() {

        }

        @Override
        public void onError(Exception e) {

        }
    };


    public PromotionViewModel() {
        Init();
    }

    /**
     * Calling Init again replaces both LiveData objects. Observers attached to the old ones
     * receive no further values.
     */
    public void Init() {
        promotions = new MutableLiveData<>();
        promotionContentItem = new MutableLiveData<>();
    }

    /**
     * Returns the same instance on every call once it exists, so observers must attach to this
     * object. Values reach it only from outside this class.
     */
    public MutableLiveData<List<Promotion>> getPromotions() {
        if (promotions == null) {
            promotions = new MutableLiveData<>();
        }
        return promotions;
    }

    public MutableLiveData<PromotionContentItem> getPromotionContentItem() {
        if (promotionContentItem == null) {
            promotionContentItem = new MutableLiveData<>();
        }
        return promotionContentItem;
    }

    /**
     * The result goes to the listener, not to the LiveData. The return is always true and says
     * nothing about success. getCurrentUser must return a user, or reading PatientId throws.
     */
    public boolean startHttpLoadingOnePromotion(Context context, int medorgId, int id, OnAsynchronousProcessingChangesListener<Promotion> listener) {
        GetPromotionRequest model = new GetPromotionRequest();
        model.medorgId = medorgId;
        model.promoId = id;
        UserDataModel user = UserDataManager.getInstance(context).getCurrentUser();
        model.barcode = UserDataManager.getInstance(context).getBarcodeObserver(medorgId, user.PatientId);
        model.phone = user.Phone;
        String url = DataPathDefault.getServerUrl(context),
                path = context.getResources().getString(R.string.promotions_get_one);

        new HttpAsyncHelper<Promotion>(url + path, listener).post(model, Promotion.class);
        return true;
    }

    /**
     * id goes into medorgId and idr into promoContId. The result goes only to the listener.
     */
    public boolean startHttpLoaderOneItem(Context context, int id, int idr, OnAsynchronousProcessingChangesListener<PromotionContentItem> listener) {
        GetPromotionRequest model = new GetPromotionRequest();
        String url = DataPathDefault.getServerUrl(context),
                path = context.getResources().getString(R.string.promotion_get_contentItem);
        model.medorgId = id;
        model.promoContId = idr;
        UserDataModel user = UserDataManager.getInstance(context).getCurrentUser();
        model.barcode = UserDataManager.getInstance(context).getBarcodeObserver(id, user.PatientId);
        model.phone = user.Phone;
        new HttpAsyncHelper<PromotionContentItem>(url + path, listener).post(model, PromotionContentItem.class);
        return true;
    }

    /**
     * Builds a GetPromotionsRequest rather than the GetPromotionRequest of the overload above, and
     * delivers the result through onProcessingItem into promotionContentItem.
     */
    public boolean startHttpLoaderOneItem(Context context, int id, int idr) {
        UserDataModel user = UserDataManager.getInstance(context).getCurrentUser();
        GetPromotionsRequest model = new GetPromotionsRequest();
        model.medorgId = id;
        model.barcode = UserDataManager.getInstance(context).getBarcodeObserver(id, user.PatientId);
        model.phone = user.Phone;
        model.promoContId = idr;
        String url = DataPathDefault.getServerUrl(context),
                path = context.getResources().getString(R.string.promotion_get_contentItem);

        new HttpAsyncHelper<PromotionContentItem>(url + path, onProcessingItem).post(model, PromotionContentItem.class);
        return true;
    }

}
