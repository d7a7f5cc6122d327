/*
 * Keeps a phone number and its confirmed flag as LiveData for observers; callers change them only
 * through the two setters.
 */
package ru.jalnezo.simedpatientcommon.confirmationPhone;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * The confirmed phone of the legacy authorization chain. IsInitialized turns true once a phone has
 * been set.
 */
public class ConfirmationViewModel extends ViewModel {

    /**
     * Turns true on any setPhoneValue call, even with a null value, and nothing here resets it.
     */
    public boolean IsInitialized = false;

    private final MutableLiveData<String> phone = new MutableLiveData<>();
    private final MutableLiveData<Boolean> isPhoneConfirmed = new MutableLiveData<>(false);

    public LiveData<String> getPhone() {
        return phone;
    }

    public LiveData<Boolean> getIsPhoneConfirmed() {
        return isPhoneConfirmed;
    }

    public void setPhoneValue(String value) {
        // LiveData.setValue must be called on the main thread.
        phone.setValue(value);
        IsInitialized = true;
    }

    public void setIsPhoneConfirmed(boolean value) {
        isPhoneConfirmed.setValue(value);
    }
}
