/*
 * Loads one doctor's services for a branch and exposes, as LiveData, the part matching a name
 * filter. loadServices keeps the full result in mAllServices and publishes filtered(). setFilter
 * stores the normalised text and publishes again. Either call may come first, and the shown list
 * always reflects both. Loading and error state go out through separate LiveData, and errors are
 * posted from the loader's thread.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicServices;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.List;

import ru.jalnezo.simedpatientcommon.core.OnSimpleProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel;

/**
 * Services of one doctor (specialty) in a branch, loaded by AsyncServiceHTTPLoader, and the part of
 * them whose name contains the search text.
 */
public class ClinicServicesViewModel extends ViewModel {
    private final MutableLiveData<List<ServiceModel>> mServices = new MutableLiveData<>();
    private final MutableLiveData<Boolean> mLoading = new MutableLiveData<>(false);
    private final MutableLiveData<Exception> mLastException = new MutableLiveData<>();

    /**
     * Full, unfiltered result of the last load. It starts empty, so a filter set before loading
     * gives an empty list.
     */
    private List<ServiceModel> mAllServices = new ArrayList<>();
    /**
     * Always trimmed, lower-cased and never null, so filtered() can compare it directly.
     */
    private String mFilter = "";

    /** The services that match the filter, in the order the server sent them. */
    public LiveData<List<ServiceModel>> getServices() {
        return mServices;
    }

    public LiveData<Boolean> getLoading() {
        return mLoading;
    }

    public LiveData<Exception> getLastException() {
        return mLastException;
    }

    /**
     * Keeps the services whose name contains the text, ignoring case; an empty text keeps all.
     */
    public void setFilter(String filter) {
        // Example: " MRI " becomes "mri", which matches "Knee MRI" once that name is lower-cased
        // too. The setValue call requires the main thread.
        mFilter = filter == null ? "" : filter.trim().toLowerCase();
        mServices.setValue(filtered());
    }

    /**
     * Loads the services of the doctor for any worker and reception kind (0) in the branch.
     */
    public void loadServices(Context context, int clinicId, int doctorId, int branchId) {
        new AsyncServiceHTTPLoader(context, new OnSimpleProcessingChangesListener<List<ServiceModel>>() {
            @Override
            public void onPreExecute() {
                super.onPreExecute();
                // setValue here and in onPostExecute relies on those callbacks running on the main
                // thread. onCancelled uses postValue, which works from any thread.
                mLoading.setValue(true);
            }

            @Override
            public void onPostExecute(List<ServiceModel> result) {
                super.onPostExecute(result);
                // The result is copied into a new list, so later changes to the loader's list do
                // not reach filtering. A null result becomes an empty list.
                mAllServices = result != null ? new ArrayList<>(result) : new ArrayList<>();
                mServices.setValue(filtered());
                mLoading.setValue(false);
            }

            @Override
            public void onCancelled() {
                super.onCancelled();
                mLoading.postValue(false);
            }

            @Override
            public void onError(Exception exc) {
                super.onError(exc);
                // Called from the loader's background thread.
                mLastException.postValue(exc);
            }
        }, clinicId, doctorId, 0, 0, branchId).execute();
    }

    /**
     * With an empty filter this returns mAllServices itself, not a copy. Otherwise it returns a
     * new list in server order. A service with a null name never matches a non-empty filter.
     */
    private List<ServiceModel> filtered() {
        if (mFilter.isEmpty())
            return mAllServices;
        List<ServiceModel> list = new ArrayList<>();
        for (ServiceModel service : mAllServices) {
            if (service.name != null && service.name.toLowerCase().contains(mFilter))
                list.add(service);
        }
        return list;
    }
}
