/*
 * Holds the state of a problem's message screen as LiveData: a loading flag, the category list,
 * the problem details, the last error, the response to a sent message, a bitmap to send and a map
 * of image URLs. The update and send methods build request models and pass them to
 * ProblemsRepository together with a listener. Each listener extends one shared base class. Before
 * work starts, that base class clears the last error and raises the loading flag. When work
 * finishes, it posts the result and lowers the flag. Callbacks use postValue so they can run off
 * the main thread, while the set methods must be called on the main thread.
 */
package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.messages;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.HashMap;

import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.ProblemsRepository;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.AddMessageToProblemRequestResponse;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.AddProblemMessageRequestModel;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ProblemCategory;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ProblemInfo;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ProblemInformationRequestModel;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.UserInformationRequestModel;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;

public class ProblemMessagesViewModel extends ViewModel {

    private MutableLiveData<Boolean> mLoading = new MutableLiveData<>();
    private MutableLiveData<ProblemCategory[]> mProblemCategories = new MutableLiveData<>();
    private MutableLiveData<Exception> mLastException = new MutableLiveData<>();
    private MutableLiveData<ProblemInfo> mProblemInfo = new MutableLiveData<>();
    private MutableLiveData<Bitmap> mSendImageBitmap = new MutableLiveData<>();
    private MutableLiveData<HashMap<Long, String>> mProblemImages = new MutableLiveData<>();

    private MutableLiveData<AddMessageToProblemRequestResponse> mSendMessageResponse = new MutableLiveData<>();

    /**
     * Starts with loading false so observers get a definite value, not null, before any request
     * runs.
     */
    public ProblemMessagesViewModel(){
        mLoading.setValue(false);
    }

    public LiveData<Boolean> getLoading() {
        return mLoading;
    }
    public void setLoading(Boolean loading) {
        mLoading.setValue(loading);
    }
    /**
     * postValue queues the change to the main thread, and if several posts happen before it runs,
     * only the last value is delivered; the same holds for every post method here.
     */
    public void postLoading(Boolean loading) {
        mLoading.postValue(loading);
    }

    public LiveData<ProblemCategory[]> getProblemCategories() {
        return mProblemCategories;
    }
    public void setProblemCategories(ProblemCategory[] categories) {
        mProblemCategories.setValue(categories);
    }
    public void postProblemCategories(ProblemCategory[] categories) {
        mProblemCategories.postValue(categories);
    }

    public LiveData<ProblemInfo> getProblemInformation() {
        return mProblemInfo;
    }
    public void setProblemInformation(ProblemInfo problemInfo) {
        mProblemInfo.setValue(problemInfo);
    }
    public void postProblemInformation(ProblemInfo problemInfo) {
        mProblemInfo.postValue(problemInfo);
    }

    public LiveData<Exception> getLastException() {
        return mLastException;
    }
    public void setLastException(Exception error) {
        mLastException.setValue(error);
    }
    public void postLastException(Exception error) {
        mLastException.postValue(error);
    }


    public LiveData<AddMessageToProblemRequestResponse> getSendMessageResponse() {
        return mSendMessageResponse;
    }
    public void setSendMessageResponse(AddMessageToProblemRequestResponse problemApiResponse) {
        mSendMessageResponse.setValue(problemApiResponse);
    }
    public void postSendMessageResponse(AddMessageToProblemRequestResponse problemApiResponse) {
        mSendMessageResponse.postValue(problemApiResponse);
    }

    public LiveData<Bitmap> getImageBitmap() { return mSendImageBitmap; }
    public void setImageBitmap(Bitmap image) { mSendImageBitmap.setValue(image);  }
    public void postImageBitmap(Bitmap image) { mSendImageBitmap.postValue(image); }

    /**
     * Makes sure a non-null, initially empty map exists before returning, so after this getter has
     * run, getValue() on the result is never null.
     */
    public LiveData<HashMap<Long, String>> getProblemImages() {
        if(mProblemImages == null) mProblemImages = new MutableLiveData<>();
        if(mProblemImages.getValue() == null)
            mProblemImages.setValue(new HashMap<Long, String>());
        return mProblemImages;
    }
    /**
     * Keeps the first URL stored for an image id: a later call with the same id leaves the stored
     * URL unchanged. The existing map is edited in place rather than through setValue or
     * postValue.
     */
    public void postProblemImagesItem(long item, String url) {
        // If no map exists yet, for example because getProblemImages was never called, a new
        // holder with an empty map is created first.
        if(mProblemImages.getValue() == null)
            mProblemImages = new MutableLiveData<>(new HashMap<Long, String>());
        if(!mProblemImages.getValue().containsKey(item)){
            mProblemImages.getValue().put(item, url);
        }
    }

    /**
     * Copies the user's identity into a problem-information request and adds the problem id before
     * starting the load. The result arrives later through onProblemsLoadingListener and is
     * published via getProblemInformation.
     */
    public void updateProblemInformation(Context context, UserInformationRequestModel userInformationModel, long problemId) {
        ProblemInformationRequestModel requestModel = new ProblemInformationRequestModel(userInformationModel);
        requestModel.problemId = problemId;
        ProblemsRepository.getProblemInformation(context, requestModel, onProblemsLoadingListener);
    }

    public void updateProblemCategories(Context context, int clinicId){
        ProblemsRepository.getProblemCategories(context, clinicId, onCategoryLoadingListener);
    }

    /**
     * Builds a message request from the user identity, problem id, text and content type. The
     * repository's answer is published through getSendMessageResponse by onMessageSendListener.
     */
    public void sendMessage(Context context, UserInformationRequestModel userInformation, long problemId, String message, int contentType){
        AddProblemMessageRequestModel requestModel = new AddProblemMessageRequestModel(userInformation);
        requestModel.problemId = problemId;
        requestModel.message = message;
        requestModel.contentType = contentType;
        ProblemsRepository.sendMessage(context, requestModel, onMessageSendListener);
    }

    /**
     * Posts the loaded problem first, then lowers the loading flag; the shared base class below
     * handles the start, cancel and error cases.
     */
    OnPreAndOnPostExecuteListener<ProblemInfo> onProblemsLoadingListener = new OnPreAndOnPostExecuteListener<ProblemInfo>() {
        @Override
        public void onPostExecute(ProblemInfo result) {
            postProblemInformation(result);
            postLoading(false);
        }
    };

    OnPreAndOnPostExecuteListener<ProblemCategory[]> onCategoryLoadingListener = new OnPreAndOnPostExecuteListener<ProblemCategory[]>() {
        @Override
        public void onPostExecute(ProblemCategory[] result) {
            postProblemCategories(result);
            postLoading(false);
        }
    };

    OnPreAndOnPostExecuteListener<AddMessageToProblemRequestResponse> onMessageSendListener = new OnPreAndOnPostExecuteListener<AddMessageToProblemRequestResponse>() {
        @Override
        public void onPostExecute(AddMessageToProblemRequestResponse result) {
            postSendMessageResponse(result);
            postLoading(false);
        }
    };

    // Shared handling of loading state and errors for all repository requests
    private abstract class OnPreAndOnPostExecuteListener<T> implements OnAsynchronousProcessingChangesListener<T> {
        @Override
        public void onPreExecute() {
            // Clears the previous error before a new request, so an old failure is not shown again
            // while this one runs; the loading flag then goes true.
            postLastException(null);
            postLoading(true);
        }

        @Override
        public void doInBackground() { }

        /**
         * A cancelled request only lowers the flag, and neither a result nor an error is posted.
         */
        @Override
        public void onCancelled() {
            postLoading(false);
        }

        @Override
        public void onError(Exception result) {
            postLoading(false);
            // A null exception still ends loading but leaves the error that onPreExecute cleared
            // unchanged.
            if(result != null) postLastException(result);
        }
    }
}
