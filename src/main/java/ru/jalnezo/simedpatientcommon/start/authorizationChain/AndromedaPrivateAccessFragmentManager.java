/*
 * Chooses which fragment the authorization chain shows, checking the stored user state in a fixed
 * order. With no current user it returns AuthorizationFragment, and with a user registered in the
 * clinic it returns the target fragment given at construction. With no stored patients it returns
 * AuthorizationFragment again; otherwise it returns ClinicWaitingAuthenticationFragment for the
 * inherited clinic id and the current user's PatientId. StartActivity creates it with
 * WelcomeFragment as the target and calls GetNecessaryFragment after each successful chain step.
 */
package ru.jalnezo.simedpatientcommon.start.authorizationChain;

import android.content.Context;

import androidx.fragment.app.Fragment;

import java.util.List;

import ru.jalnezo.simedpatientcommon.authorization.AuthorizationManager;
import ru.jalnezo.simedpatientcommon.clinics.authentication.ClinicWaitingAuthenticationFragment;
import ru.jalnezo.simedpatientcommon.confirmationPhone.ConfirmationViewModel;
import ru.jalnezo.simedpatientcommon.core.basicComponents.BasePrivateAccessFragmentManager;
import ru.jalnezo.simedpatientcommon.core.businessLogic.ApplicationDataManager;
import ru.jalnezo.simedpatientcommon.core.database.DBHelper;
import ru.jalnezo.simedpatientcommon.core.entities.AuthenticationDataModel;

public class AndromedaPrivateAccessFragmentManager extends BasePrivateAccessFragmentManager {

    private static final String TAG = "AndromedaPrivateAccessFragmentManager";
    /**
     * Holds the ConfirmationViewModel obtained from the ViewModelProvider of StartActivity; the
     * constructor stores it through the setter.
     */
    private ConfirmationViewModel vmConfirmation;

    public AndromedaPrivateAccessFragmentManager(Context context, Fragment targetFragment, ConfirmationViewModel vmConfirmation) {
        super(context, targetFragment);
        setConfirmationViewModel(vmConfirmation);
    }

    public void setConfirmationViewModel(ConfirmationViewModel vmConfirmation) {
        this.vmConfirmation = vmConfirmation;
    }

    private boolean isNotUserInBD() {
        List<AuthenticationDataModel> listAuthData = db.ReadAllAuthenticationData();
        return listAuthData != null && listAuthData.size() > 0;
    }

    @Override
    public Fragment GetNecessaryFragment() {

        ApplicationDataManager applicationDataManager = ApplicationDataManager.getInstance(context);
        // Reloads users from the database on every call, so the answer reflects changes made by
        // the previous chain step.
        applicationDataManager.getUserManager().LoadFromDB();

        boolean isAuthentificated = (applicationDataManager.getUserManager().getCurrentUser() != null);
        this.isNotUserInBD();

        // текущий пользователь не найден - отображаем форму авторизации
        if (!isAuthentificated) {
            return new AuthorizationFragment();
        }

        // если пользователь аутентифицирован на клинике
        if (AuthorizationManager.isRegisteredInClinic(context)) {
            return targetFragment;
        }

        // Если пациентов в БД нет, отображаем форму авторизации
        DBHelper db = new DBHelper(context);
        if (db.ReadPatients().size() == 0) {
            return new AuthorizationFragment();
        }

        // Иначе пользователь ожидает аутентификации на клинике
        return   ClinicWaitingAuthenticationFragment.newInstance(clinicId
                ,applicationDataManager.getUserManager().getCurrentUser().PatientId);
    }

}
