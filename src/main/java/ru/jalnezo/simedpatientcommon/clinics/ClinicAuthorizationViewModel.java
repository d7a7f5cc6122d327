/*
 * Holds the selected clinic id, user id and user as LiveData, and works out from the patients
 * stored in the database whether that user is registered at that clinic.
 */
package ru.jalnezo.simedpatientcommon.clinics;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.List;

import ru.jalnezo.simedpatientcommon.core.database.DBHelper;
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel;

public class ClinicAuthorizationViewModel {

    /**
     * Getters create their LiveData on first call. Setters, posters and Initialize use the fields
     * directly, so the matching getter must run before them.
     */
    public LiveData<Boolean> getIsRegistered() {
        if (isRegistered == null)
            isRegistered = new MutableLiveData<>();
        return isRegistered;
    }

    MutableLiveData<UserDataModel> user;
    MutableLiveData<Integer> clinicId;
    MutableLiveData<Integer> userId;
    MutableLiveData<Boolean> isRegistered;

    public void setClinicId(int newClinicId) {
        clinicId.setValue(newClinicId);
    }

    /**
     * postValue allows this to run off the main thread. Clinic and user ids must already be set,
     * because isRegistered reads both.
     */
    public void Initialize(Context context) {
        isRegistered.postValue(isRegistered(context));
    }

    public void postClinicId(int newClinicId) {
        clinicId.postValue(newClinicId);
    }

    public LiveData<Integer> getClinicId() {
        if (clinicId == null)
            clinicId = new MutableLiveData<>();
        return clinicId;
    }

    public void setUserId(int newUserId) {
        userId.setValue(newUserId);
    }

    public void postUserId(int newUserId) {
        userId.postValue(newUserId);
    }

    public LiveData<Integer> getUserId() {
        if (userId == null)
            userId = new MutableLiveData<>();
        return userId;
    }

    public LiveData<UserDataModel> getUser() {
        if (user == null)
            user = new MutableLiveData<>();
        return user;
    }

    public void setUser(UserDataModel newUser) {
        user.setValue(newUser);
    }

    public void postUser(UserDataModel newUser) {
        user.postValue(newUser);
    }

    /**
     * Compares each stored patient's PatientId with the user id; user 7 counts as registered if
     * the clinic's list holds a patient with id 7. The Integer user id is unboxed, so it must not
     * be null.
     */
    public boolean isRegistered(Context context) {
        List<UserDataModel> registeredUsers = new DBHelper(context).ReadPatientsAtClinicId(getClinicId().getValue());
        for (UserDataModel model : registeredUsers) {
            if (model.PatientId == getUserId().getValue())
                return true;
        }
        return false;
    }
}
