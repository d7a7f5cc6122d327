/*
 * Base for fragment managers driven by authentication events. It builds a DBHelper from the
 * context, takes clinic and patient ids through setters, and records cancel and start requests. It
 * forwards fragment-change events to an outer listener, asking the subclass's GetNecessaryFragment
 * for the fragment when none is given.
 */
package ru.jalnezo.simedpatientcommon.core.basicComponents;

import android.content.Context;

import androidx.fragment.app.Fragment;

import ru.jalnezo.simedpatientcommon.core.businessLogic.ApplicationDataManager;
import ru.jalnezo.simedpatientcommon.core.database.DBHelper;
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel;

public abstract class BasePrivateAccessFragmentManager implements ApplicationDataManager.PrivateFragmentChangeListener {
    protected ApplicationDataManager.PrivateFragmentChangeListener mPrivateFragmentListener;
    protected Context context;
    protected DBHelper db;
    protected int clinicId;
    protected int patientId;
    protected Fragment targetFragment;

    /**
     * Set by CancelAuthentication; nothing in this class clears it again.
     */
    protected boolean isCanceled = false;

    /**
     * Private, so subclasses must go through the constructor that supplies a context and a target
     * fragment.
     */
    private BasePrivateAccessFragmentManager(){}

    public BasePrivateAccessFragmentManager(Context context, Fragment targetFragment){
        this.context = context;
        this.db = new DBHelper(context);
        this.targetFragment = targetFragment;
    }

    public void setClinicId(int clinicId) {
        this.clinicId = clinicId;
    }

    public void setPatientId(int patientId) {
        this.patientId = patientId;
    }

    @Override
    public void CancelAuthentication() {
        isCanceled = true;
    }

    public void SetAuthenticationFragmentChangeListener(ApplicationDataManager.PrivateFragmentChangeListener listener) {
        mPrivateFragmentListener = listener;
    }

    @Override
    public void onFragmentChangingTask(Fragment fragment) {
        if (mPrivateFragmentListener != null)
            mPrivateFragmentListener.onFragmentChangingTask(fragment);
    }

    @Override
    public void onFragmentChangingTask() {
        // Unlike the overload above, this one has no null check, so
        // SetAuthenticationFragmentChangeListener must be called first.
        mPrivateFragmentListener.onFragmentChangingTask(GetNecessaryFragment());
    }

    @Override
    public void ResetPatientId() {
        // If there is no current user, patientId keeps its previous value.
        ApplicationDataManager manager = ApplicationDataManager.getInstance(context);
        UserDataModel currentUser = manager.getUserManager().getCurrentUser();
        if (currentUser != null){
            patientId = currentUser.PatientId;
        }
    }

    public Fragment getTargetFragment() {
        return targetFragment;
    }

    public abstract Fragment GetNecessaryFragment();

    /**
     * Static, so one flag is shared by all instances and is set by StartAuthentication on any of
     * them.
     */
    public static boolean isStarted = false;
    @Override
    public void StartAuthentication(){
        isStarted = true;
    }
}
