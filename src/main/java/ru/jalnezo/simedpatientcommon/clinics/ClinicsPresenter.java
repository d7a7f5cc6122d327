/*
 * Feeds the clinics list view with branches from ClinicsRepository, filtered by an ownership
 * option and a town, and supplies the town list for the spinner.
 */
package ru.jalnezo.simedpatientcommon.clinics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.jalnezo.simedpatientcommon.core.entities.BranchDataModel;

public class ClinicsPresenter {

    private final IBaseClinicsView.ICommonClinicsView view;
    private final ClinicsRepository repository;

    private final Context context;

    /**
     * Town label meaning no town filter; it is compared by equals with the chosen town.
     */
    public static String ALL_TOWNS = "Все города";

    public ClinicsPresenter(IBaseClinicsView.ICommonClinicsView view, Context context) {
        this.view = view;
        repository = new ClinicsRepository(context);
        this.context = context;
    }

    /**
     * Always reloads from the database, unlike the filtered overload below.
     */
    public void updateRVData() {
        if (view != null && repository != null) {
            repository.LoadBranches();
            view.setRVData(repository.getBranches());
        }
    }

    public BranchDataModel getBranchAt(int index) {
        return repository.getBranches().get(index);
    }

    /**
     * Reloads only when the cache is empty. Option "ALL" keeps every branch, "MY" keeps only
     * authorized ones, and any other value keeps none. For example, "MY" with town ALL_TOWNS shows
     * the authorized branches of every town.
     */
    public void updateRVData(String curOption, String curTown) {
        if (repository.getBranches().size() <= 0) {
            repository.LoadBranches();
        }

        List<BranchDataModel> presentingBranches = new ArrayList<>();
        for (BranchDataModel branch : repository.getBranches()) {
            if ((curOption.equals("MY") && branch.isAuthorized) || curOption.equals("ALL")) {
                if (curTown.equals(ALL_TOWNS) || curTown.equals(branch.town))
                    presentingBranches.add(branch);
            }
        }
        view.setRVData(presentingBranches);
    }

    public String getTownAt(int index) {
        return repository.getTowns().get(index);
    }

    public void UpdateSpinner() {
        view.setTowns(repository.getTowns());
    }
}
