package ru.jalnezo.simedpatientcommon.clinics;

import java.util.List;

import ru.jalnezo.simedpatientcommon.core.entities.BranchDataModel;

/**
 * Views of the clinic (branch) lists that ClinicsPresenter fills.
 */
public interface IBaseClinicsView {
    interface ICommonClinicsView {
        void setRVData(List<BranchDataModel> data);
    }
}
