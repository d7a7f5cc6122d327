/*
 * Caches branches read from the database and derives from them the list of distinct town names.
 */
package ru.jalnezo.simedpatientcommon.clinics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.jalnezo.simedpatientcommon.core.database.DBHelper;
import ru.jalnezo.simedpatientcommon.core.entities.BranchDataModel;

public class ClinicsRepository {

    private final Context mContext;
    private final DBHelper mDB;
    public ArrayList<String> mTowns;
    private List<BranchDataModel> mBranches;

    public ClinicsRepository(Context context) {
        mContext = context;
        mDB = new DBHelper(context);
    }

    /**
     * Replaces the cached branches and rebuilds towns in first-seen order, skipping null, empty
     * and repeated names; towns A, empty, A, B give [A, B]. A null read becomes an empty list.
     */
    public void LoadBranches() {
        setBranches(mDB.ReadAllBranches());
        if (getBranches() == null) {
            setBranches(new ArrayList<BranchDataModel>());
            mTowns = new ArrayList<>();
        }
        if (mTowns == null)
            mTowns = new ArrayList<>();
        mTowns.clear();
        for (BranchDataModel branch : getBranches()) {
            if (branch.town != null && !branch.town.equals("") && !branch.town.isEmpty() && !mTowns.contains(branch.town))
                mTowns.add(branch.town);
        }
    }

    /**
     * Getters never return null and create empty lists on demand. Towns stay empty until
     * LoadBranches runs.
     */
    public List<String> getTowns() {
        if (mTowns == null)
            mTowns = new ArrayList<>();
        return mTowns;
    }

    public List<BranchDataModel> getBranches() {
        if (mBranches == null)
            mBranches = new ArrayList<>();
        return mBranches;
    }

    public void setBranches(List<BranchDataModel> branches) {
        mBranches = branches;
    }
}
