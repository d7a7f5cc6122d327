/*
 * Nests the clinic list view contracts in one outer interface; a view implementing
 * ICommonClinicsView receives the branch list and the town list through two separate calls.
 */
package ru.jalnezo.simedpatientcommon.clinics;

import java.util.List;

import ru.jalnezo.simedpatientcommon.core.entities.BranchDataModel;

/**
 * Views of the clinic (branch) lists that ClinicsPresenter fills.
 */
public interface IBaseClinicsView {
    interface ICommonClinicsView {
        void setRVData(List<BranchDataModel> data);

        /**
         * The towns of the clinic branches, for the town filter.
         */
        void setTowns(List<String> towns);
    }
}
