/*
 * Loads the clinic's promotion list and keeps it in a StateFlow, loads single promotions and
 * content items, and remembers the promotion the user picked. The constructor creates the holders
 * and at once requests the full list for the clinic id read from configuration. Each promotion
 * that arrives goes through withDecodedBanner before it is stored. getPromotion later swaps a
 * fully loaded promotion into the list by id. The listener-less content-item request feeds
 * promotionContentItem through onProcessingItem, while the other request methods hand their
 * results only to the caller's listener.
 */
package ru.jalnezo.simedpatientcommon.clinics.promotion;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.ui.graphics.AndroidImageBitmap_androidKt;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

import ru.jalnezo.simedpatientcommon.DataPathDefault;
import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.clinics.promotion.model.GetPromotionRequest;
import ru.jalnezo.simedpatientcommon.clinics.promotion.model.GetPromotionsRequest;
import ru.jalnezo.simedpatientcommon.clinics.promotion.model.GetPromotionsRequestResponse;
import ru.jalnezo.simedpatientcommon.clinics.promotion.model.Promotion;
import ru.jalnezo.simedpatientcommon.clinics.promotion.model.PromotionContentItem;
import ru.jalnezo.simedpatientcommon.clinics.promotion.request.PromotionOneHttpLoader;
import ru.jalnezo.simedpatientcommon.clinics.promotion.request.RequestGetAllPromotion;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.OnSimpleProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.businessLogic.UserDataManager;
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel;
import ru.jalnezo.simedpatientcommon.core.network.HttpAsyncHelper;

/**
 * Holds the clinic's promotion list (loaded when the model is created, shown by PromotionsList),
 * the promotion the user picked, and one promotion content item as LiveData. The content item is
 * filled only through the listener-less startHttpLoaderOneItem overload.
 */
public class PromotionViewModel extends AndroidViewModel {

    /**
     * Starts as an empty list and is only ever replaced by a new list, never changed in place, so
     * each change reaches collectors as a new value.
     */
    private MutableStateFlow<List<Promotion>> promotions;
    /**
     * Filled by onProcessingItem with postValue, so the value may be set from a background thread.
     */
    private MutableLiveData<PromotionContentItem> promotionContentItem;
    @Nullable
    private Promotion selectedPromotion;

    /**
     * Writes the response of the listener-less startHttpLoaderOneItem into promotionContentItem.
     * The other callbacks do nothing, so a failed request leaves the previous value in place.
     */
    OnAsynchronousProcessingChangesListener onProcessingItem = new OnAsynchronousProcessingChangesListener() {
        @Override
        public void onPostExecute(Object data) {
            try{
                // A result that is not a PromotionContentItem fails the cast and is dropped
                // silently. A null result is posted as null.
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


    public PromotionViewModel(@NonNull Application application) {
        super(application);
        // Init has to run first so that both holders exist before loadPromotions sends its
        // request.
        Init();
        loadPromotions();
    }

    /**
     * Calling Init again replaces both holders. Observers attached to the old ones receive no
     * further values.
     */
    public void Init() {
        // The empty initial list lets collectors draw an empty screen until the response arrives.
        promotions = StateFlowKt.MutableStateFlow(Collections.<Promotion>emptyList());
        promotionContentItem = new MutableLiveData<>();
    }

    /**
     * Returns the same instance on every call once it exists, so collectors must attach to this
     * object.
     */
    public StateFlow<List<Promotion>> getPromotions() {
        if (promotions == null) {
            promotions = StateFlowKt.MutableStateFlow(Collections.<Promotion>emptyList());
        }
        return promotions;
    }

    @Nullable
    public Promotion getSelectedPromotion() {
        return selectedPromotion;
    }

    /** The promotion a record is being made from; null when the record is not from a promotion. */
    public void setSelectedPromotion(@Nullable Promotion promotion) {
        selectedPromotion = promotion;
    }

    /**
     * Requests all promotions of the app's clinic. The list holds them without banners until
     * getPromotion loads each one in full.
     */
    public void loadPromotions() {
        Context context = getApplication();
        // The clinic id comes from app configuration, not from the user.
        int medorgId = DataPathDefault.clinicIdLoadFromXml(context);
        GetPromotionsRequest model = new GetPromotionsRequest();
        model.medorgId = medorgId;
        UserDataModel user = UserDataManager.getInstance(context).getCurrentUser();
        // Without a current user the request goes out with only the clinic id, without barcode or
        // phone.
        if (user != null) {
            model.barcode = UserDataManager.getInstance(context).getBarcodeObserver(medorgId, user.PatientId);
            model.phone = user.Phone;
        }
        new RequestGetAllPromotion(model, context, new OnSimpleProcessingChangesListener<GetPromotionsRequestResponse>() {
            @Override
            public void onPostExecute(GetPromotionsRequestResponse result) {
                // A null response or a null list leaves the current list as it is.
                if (result != null && result.promotions != null) {
                    List<Promotion> list = new ArrayList<>();
                    for (Promotion promotion : result.promotions) {
                        list.add(withDecodedBanner(promotion));
                    }
                    // The whole list is replaced in one step, so collectors never see a
                    // half-filled list.
                    promotions.setValue(list);
                }
            }
        });
    }

    /**
     * Loads one promotion in full (with its banner) and puts it in the list in place of the entry
     * with the same id.
     */
    public void getPromotion(int id) {
        Context context = getApplication();
        UserDataModel user = UserDataManager.getInstance(context).getCurrentUser();
        // Without a user no request is made, because the loader's constructor reads the user's
        // PatientId and Phone.
        if (user == null) return;
        int medorgId = DataPathDefault.clinicIdLoadFromXml(context);
        new PromotionOneHttpLoader(context, medorgId, id, new OnSimpleProcessingChangesListener<Promotion>() {
            @Override
            public void onPostExecute(Promotion result) {
                if (result == null) return;
                Promotion loaded = withDecodedBanner(result);
                // The list is copied because the value held by the StateFlow is never mutated.
                List<Promotion> list = new ArrayList<>(promotions.getValue());
                for (int i = 0; i < list.size(); i++) {
                    // Every entry with a matching id is replaced. If none matches, the copy equals
                    // the current list and StateFlow emits nothing.
                    if (list.get(i).id == loaded.id) {
                        list.set(i, loaded);
                    }
                }
                promotions.setValue(list);
            }
        }).execute();
    }

    /** Decodes the base64 banner once, so the list does not decode it on every composition. */
    private static Promotion withDecodedBanner(Promotion promotion) {
        // The step is skipped when there is no banner or it was already decoded, so calling this
        // again on the same object costs nothing.
        if (promotion.bannerImage != null && promotion.decodedBitmap == null) {
            try {
                // Malformed base64 throws IllegalArgumentException, and unreadable image bytes
                // make decodeByteArray return null. Either way decodedBitmap stays null and the
                // promotion is still returned.
                byte[] bytes = Base64.decode(promotion.bannerImage, Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (bitmap != null) {
                    promotion.decodedBitmap = AndroidImageBitmap_androidKt.asImageBitmap(bitmap);
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
        // The same object is returned, now changed in place.
        return promotion;
    }

    public MutableLiveData<PromotionContentItem> getPromotionContentItem() {
        if (promotionContentItem == null) {
            promotionContentItem = new MutableLiveData<>();
        }
        return promotionContentItem;
    }

    /**
     * Expects a current user, since PatientId and Phone are read from it directly. The response
     * goes only to the listener and the promotions list is not touched. Always returns true.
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
     * Here id is the clinic id and idr is the content item id. The result goes only to the given
     * listener, so promotionContentItem is not updated. Always returns true.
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
     * Uses the same endpoint as the overload above, but builds a GetPromotionsRequest and routes
     * the reply into promotionContentItem. It also expects a current user.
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
