/*
 * Holds the state of the problems screens in LiveData: categories, problem list, a loading flag,
 * the last error and two loaded flags. The update methods start repository requests. The shared
 * listener base clears the error and sets loading when a request begins, and the two concrete
 * listeners post the result and clear loading when it ends. The post* variants may be called from
 * any thread; the set* variants use setValue and must run on the main thread. lastSelectedUser
 * stores the user of the last problems request so the request can be repeated without that user.
 */
package ru.jalnezo.simedpatientcommon.clinics.feedback.problems;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ProblemCategory;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ProblemListResponse;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.UserInformationRequestModel;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;

public class ProblemsViewModel extends ViewModel {
    private MutableLiveData<ProblemCategory[]> mProblemCategories;
    private MutableLiveData<ProblemListResponse> mProblems;
    private MutableLiveData<Boolean> mLoading;
    private MutableLiveData<Exception> mLastException;
    private MutableLiveData<Boolean> mCategoryIsLoaded;
    private MutableLiveData<Boolean> mPrpblemsIsLoaded;

    /**
     * Null until updateProblems is first called; reloads depend on it.
     */
    private UserInformationRequestModel lastSelectedUser;

    /**
     * All LiveData objects are created before init() because init writes to them.
     */
    public ProblemsViewModel(){
        mProblemCategories = new MutableLiveData<>();
        mProblems = new MutableLiveData<>();
        mLoading = new MutableLiveData<>();
        mLastException = new MutableLiveData<>();
        mCategoryIsLoaded = new MutableLiveData<>();
        mPrpblemsIsLoaded = new MutableLiveData<>();

        init();
    }

    /**
     * Resets only the three flags to false, using setValue, so it and the constructor that calls
     * it must run on the main thread; categories, problems and the last error keep their values.
     */
    public void init() {
        setLoading(false);
        setCategoryIsLoaded(false);
        setProblemsIsLoaded(false);
    }

    public LiveData<ProblemCategory[]> getProblemCategories() {
        return mProblemCategories;
    }

    public void setProblemCategories(ProblemCategory[] categories) {
        mProblemCategories.setValue(categories);
    }
    /**
     * With postValue, if several values are posted before the main thread handles them, observers
     * get only the last one.
     */
    public void postProblemCategories(ProblemCategory[] categories) {
        mProblemCategories.postValue(categories);
    }


    public LiveData<ProblemListResponse> getProblems() {
        return mProblems;
    }
    public void setProblems(ProblemListResponse problems) {
        mProblems.setValue(problems);
    }
    public void postProblems(ProblemListResponse problems) {
        mProblems.postValue(problems);
    }

    public LiveData<Boolean> getLoading() {
        return mLoading;
    }
    public void setLoading(Boolean bool) {
        mLoading.setValue(bool);
    }
    public void postLoading(Boolean bool) {
        mLoading.postValue(bool);
    }

    public LiveData<Boolean> getCategoryIsLoaded() {
        return mCategoryIsLoaded;
    }
    public void setCategoryIsLoaded(Boolean bool) {
        mCategoryIsLoaded.setValue(bool);
    }
    public void postCategoryIsLoaded(Boolean bool) {
        mCategoryIsLoaded.postValue(bool);
    }

    public LiveData<Boolean> getProblemsIsLoaded() {
        return mPrpblemsIsLoaded;
    }
    public void setProblemsIsLoaded(Boolean bool) {
        mPrpblemsIsLoaded.setValue(bool);
    }
    public void postProblemsIsLoaded(Boolean bool) {
        mPrpblemsIsLoaded.postValue(bool);
    }

    public LiveData<Exception> getLastException() {
        return mLastException;
    }

    public void setLastException(Exception lastException) {
        mLastException.setValue(lastException);
    }

    public void postLastException(Exception lastException) {
        mLastException.postValue(lastException);
    }



    public void updateProblemCategories(Context context, int clinicId){
        ProblemsRepository.getProblemCategories(context, clinicId, onCategoryLoadingListener);
    }

    public void updateProblems(Context context, UserInformationRequestModel user){
        // The user is stored before the request, so later calls to
        // updateProblemsWithAlreadySelectedUser reuse it.
        lastSelectedUser = user;
        updateProblemsWithAlreadySelectedUser(context);
    }

    public void updateProblemsWithAlreadySelectedUser(Context context){

        // Until a user has been given through updateProblems, this returns without any request or
        // state change.
        if(lastSelectedUser == null) return;

        ProblemsRepository.getProblemsList(context, lastSelectedUser, onProblemsLoadingListener);
    }


    /**
     * Each kind of request always reports through this one listener instance; if two category
     * requests overlap, both post into the same LiveData and the later result remains.
     */
    OnPreAndOnPostExecuteListener<ProblemCategory[]> onCategoryLoadingListener = new OnPreAndOnPostExecuteListener<ProblemCategory[]>(){
        @Override
        public void onPostExecute(ProblemCategory[] problemCategories) {
            postProblemCategories(problemCategories);
            // The problem and category requests share one loading flag, so whichever finishes
            // first sets it false even while the other is still running.
            postLoading(false);
        }
    };

    OnPreAndOnPostExecuteListener<ProblemListResponse> onProblemsLoadingListener = new OnPreAndOnPostExecuteListener<ProblemListResponse>(){
        @Override
        public void onPostExecute(ProblemListResponse response) {
            postProblems(response);
            postLoading(false);
        }
    };


    // Shared loading and error handling; subclasses only supply onPostExecute
    private abstract class OnPreAndOnPostExecuteListener<T> implements OnAsynchronousProcessingChangesListener<T> {
        /**
         * The old error is cleared before loading is set, so observers do not see a stale error
         * while a new request runs.
         */
        @Override
        public void onPreExecute() {
            postLastException(null);
            postLoading(true);
        }

        @Override
        public void doInBackground() {

        }

        @Override
        public void onCancelled() {
                // A cancelled request only clears loading; the data and error values stay
                // unchanged.
                postLoading(false);
        }

        @Override
        public void onError(java.lang.Exception e) {
            // Loading is cleared even when the exception is null; in that case the last error
            // value is left as it is.
            postLoading(false);
            if(e != null){
                postLastException(e);
            }
        }
    }
}
