/*
 * Activity-scoped holder shared between the clinic's doctor list and the services screens. The
 * list stores the tapped doctor in SelectedDoctor, and ClinicServicesFragment reads its name from
 * there.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicServices;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel;

/**
 * The doctor (specialty) chosen in the clinic's doctor list, kept in the activity so the services
 * screens opened next can show it, and the last loading error of those screens.
 */
public class ClinicDoctorsViewModel extends ViewModel {
    public DoctorModel SelectedDoctor;

    private final MutableLiveData<String> mException = new MutableLiveData<>();

    public LiveData<String> getException() {
        return mException;
    }

    public void setException(String text) {
        mException.setValue(text);
    }

    /**
     * setValue must run on the main thread. postValue may be called from any thread and delivers
     * the value later on the main thread.
     */
    public void postException(String text) {
        mException.postValue(text);
    }
}
