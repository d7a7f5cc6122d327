/*
 * Interface fields are static in Java, so every implementing view model reports the file to show
 * through this one LiveData.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments;

import androidx.lifecycle.MutableLiveData;

import ru.jalnezo.simedpatientcommon.core.entities.SavingFileState;

/**
 * A view model that opens files for the PDF viewer. The state of the file being opened is shared by
 * every such model.
 */
public interface IFileViewModel {
    MutableLiveData<SavingFileState> savingFileState = new MutableLiveData<>();
}
