/*
 * Holds one process-wide manager that lazily creates and caches the clinic, worker, user and
 * actions helpers and the database, each built from the context the manager holds at that moment.
 * getInstance replaces that context whenever a different one is passed, so helpers created later,
 * broadcasts and push notifications all use the most recent caller's context. Construction loads
 * the user and clinic data from the database once. StartBusinessLogic then shows the first
 * fragment when no user is loaded, or starts the given activity otherwise. remove() wipes the
 * database, cache, account, preferences, PIN and saved documents, then clears the singleton so the
 * next getInstance builds a fresh one.
 */
package ru.jalnezo.simedpatientcommon.core.businessLogic;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.Map;

import ru.jalnezo.simedpatientcommon.authorization.accountManager.AccountAuthenticator;
import ru.jalnezo.simedpatientcommon.authorization.accountManager.AuthPreferences;
import ru.jalnezo.simedpatientcommon.clinics.authentication.ClinicWaitingAuthenticationFragment;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors.WorkersFragment;
import ru.jalnezo.simedpatientcommon.core.IFragmentChangingObserver;
import ru.jalnezo.simedpatientcommon.core.actions.ActionsService;
import ru.jalnezo.simedpatientcommon.core.database.DBHelper;
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp;
import ru.jalnezo.simedpatientcommon.core.entities.TokenModel;
import ru.jalnezo.simedpatientcommon.core.helpers.PushNotificationHelper;
import ru.jalnezo.simedpatientcommon.core.models.ActionsViewModel;
import ru.jalnezo.simedpatientcommon.notifications.ui.NotificationInformationFragment;
import ru.jalnezo.simedpatientcommon.notifications.ui.NotificationsFragment;
import ru.jalnezo.simedpatientcommon.profile.ProfileFragment;
import ru.jalnezo.simedpatientcommon.utils.FileUtils;

public class ApplicationDataManager {
    public static final String TAG = "ApplicationDataManager";
    /**
     * Cleared by remove(), which makes the next getInstance build a new manager with empty helper
     * caches.
     */
    private static ApplicationDataManager instance;
    private ClinicDataManager mClinicManager;
    private WorkersHTTPManager mWorkerManager;
    private UserDataManager mUserManager;
    private ActionsViewModel mActionsModel;
    private DBHelper mDatabase;
    /**
     * Set by prepareData when loading the user or clinics from the database throws; it stays null
     * after a successful load.
     */
    public Exception lastException;
    private Context mContext;
    /**
     * Guards prepareData; only prepareData sets it true, and every new instance starts with it
     * false.
     */
    private boolean isInitialInitialized = false;

    /**
     * Synchronized so that concurrent first calls share one instance. A differing context replaces
     * the stored one by reference, so the manager follows whichever caller asked last.
     */
    public static synchronized ApplicationDataManager getInstance(Context context) {
        if (instance == null) {
            instance = new ApplicationDataManager(context);
        } else if (instance.mContext != context) {
            instance.mContext = context;
        }
        return instance;
    }

    /**
     * The tables are dropped and recreated empty before the cache, account, preferences and PIN
     * are cleared. Then the "docs" folder under the files directory is deleted and the Android
     * account is removed through a new AccountAuthenticator.
     */
    public synchronized void remove() {
        DBHelper helper = new DBHelper(instance.mContext);
        helper.onDrop();
        // Recreating the schema right after the drop leaves an empty but usable database for the
        // next session.
        helper.onCreate(helper.getReadableDatabase());
        ApplicationDataManager.deleteCache(instance.mContext);
        mUserManager.removeAccount();
        removePreferences();
        // the PIN is the user's: the next one makes their own
        ru.jalnezo.simedpatientcommon.pinlock.PinLockManager.getInstance(mContext).removePin();

        File files = new File(mContext.getFilesDir(),"docs");
        if(files.exists()){
            FileUtils.Companion.removeDirectory(files);
        }

        AccountAuthenticator authenticator = new AccountAuthenticator(mContext);
        authenticator.removeAccount();

        // Nulling the singleton is what forces the next getInstance to rebuild every cached helper
        // reference; this object's own fields are left as they are.
        instance = null;
    }

    /**
     * Points the manager at the given context first, so every cleanup step in remove() runs
     * against it.
     */
    public synchronized void remove(Context context) {
        mContext = context;
        remove();
    }

    /** The app's database. */
    public DBHelper getDatabase() {
        // Built from the application context rather than the current one, and cached for the life
        // of this instance.
        if (mDatabase == null) {
            mDatabase = new DBHelper(mContext.getApplicationContext());
        }
        return mDatabase;
    }

    /** The Android account of the signed-in user. */
    public AccountAuthenticator getAuthManager() {
        // A new authenticator is made on each call, bound to whatever context the manager holds at
        // that moment.
        return new AccountAuthenticator(mContext);
    }

    public File getFilesDir() {
        return mContext.getFilesDir();
    }

    /**
     * Clears both the auth preferences and the stored token model through the singleton's context.
     */
    private void removePreferences() {
        AuthPreferences preferences;
        preferences = new AuthPreferences(instance.mContext);
        preferences.removePreferences(instance.mContext);
        TokenModel.remove(instance.mContext);
    }

    public static void deleteCache(Context context) {
        // Any exception here is printed and swallowed, so remove() still goes on to its later
        // steps.
        try {
            File dir = context.getCacheDir();
            deleteDir(dir);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes depth first, so children are removed before their parent. The first failed child
     * stops the walk and returns false, leaving later siblings in place. A plain file is deleted
     * directly, and null or a path that is neither a file nor a directory gives false. Example:
     * cache/a/b.txt deletes b.txt, then a, then cache itself.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if (dir != null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }

    public int GetApplicationClinicId() {
        // The clinic manager reads this id from XML once, when it is first built.
        return getClinicManager().getApplicationClinicId();
    }

    /**
     * Reloads the current user from the database before deciding, so a user stored after startup
     * is seen. With no user, the observer shows firstFragment under this class's tag; otherwise
     * activityClass is started and receives iNfo.
     */
    public void StartBusinessLogic(IFragmentChangingObserver activity,
                                   Class activityClass, Fragment firstFragment,
                                   Map<String, String> iNfo) {
        //загружаем пользователя
        mUserManager.LoadFromDB();

        //если у нас нет пользователя
        if (mUserManager.getCurrentUser() == null) {
            //навигируем фрагмент
            activity.ChangeFragment(firstFragment, TAG, false);
        } else {
            activity.StartActivity(activityClass, iNfo);
        }
    }

    private boolean checkImplementationFragmentChangingObserver(Context context) {
        // Tests the stored mContext; the constructor sets it to the same object just before
        // calling this. A mismatch only logs an error and returns false.
        if (mContext instanceof IFragmentChangingObserver) {
            return true;
        }
        Log.e(TAG, mContext.toString() + " must implement IFragmentChangingObserver");
        return false;
    }

    private ApplicationDataManager() {
    }

    /**
     * ActionsService is initialised before anything else. The context becomes the observer only
     * when it implements the interface. A failed initial load leaves the error in lastException,
     * and construction still completes.
     */
    private ApplicationDataManager(Context context) {
        mContext = context;
        ActionsService.init(context);
        if (checkImplementationFragmentChangingObserver(context)) {
            mActivityObserver = (IFragmentChangingObserver) context;
        } else {
            mActivityObserver = null;
        }

        if (!isInitialInitialized) {
            if (!prepareData()) {
                if (lastException != null) {
                    lastException.toString();
                }
            }
        }
    }

    private boolean prepareData() {
        // Users are loaded before clinics. An exception from either one skips the rest, is kept in
        // lastException and returns false, leaving isInitialInitialized false.
        try {
            getUserManager().LoadFromDB();
            getClinicManager().LoadFromDB();
        } catch (Exception e) {
            lastException = e;
            return false;
        }

        isInitialInitialized = true;
        return true;
    }

    public ClinicDataManager getClinicManager() {
        // Each helper getter caches its class's shared instance on first use, built with the
        // context held at that moment.
        if (mClinicManager == null) {
            mClinicManager = ClinicDataManager.getInstance(mContext);
        }
        return mClinicManager;
    }

    public WorkersHTTPManager getWorkerManager() {
        if (mWorkerManager == null) {
            mWorkerManager = WorkersHTTPManager.getInstance(mContext);
        }
        return mWorkerManager;
    }

    public UserDataManager getUserManager() {
        if (mUserManager == null) {
            mUserManager = UserDataManager.getInstance(mContext);
        }
        return mUserManager;
    }

    public ActionsViewModel getActionsModel() {
        if (mActionsModel == null) {
            // The model is started once, right after it is created, so every caller gets an
            // already running model.
            mActionsModel = new ActionsViewModel(mContext);
            mActionsModel.start();
        }
        return mActionsModel;
    }

    public void sendBroadcast(Intent intent) {
        mContext.sendBroadcast(intent);
    }

    public void sendPushNotification(NotificationApp notification) {
        PushNotificationHelper.newInstance(mContext,notification).build();
    }

    /**
     * Set only in the constructor; it is null when the first context did not implement
     * IFragmentChangingObserver.
     */
    private IFragmentChangingObserver mActivityObserver;

    public interface PrivateFragmentChangeListener {
        void CancelAuthentication();

        void ResetPatientId();

        void StartAuthentication();

        void onFragmentChangingTask();

        void onFragmentChangingTask(Fragment fragment);
    }

    /**
     * Factories that return the app's common screens, each built through the fragment's
     * constructor or its newInstance with the given ids.
     */
    public static class CommonApplicationFragments {
        public static ProfileFragment GetProfileFragment() {
            return new ProfileFragment();
        }

        public static Fragment GetNotificationsFragment() {
            return new NotificationsFragment();
        }


        public static Fragment GetAuthenticationFragment(int branchId, int userId,
                                                         PrivateFragmentChangeListener listener) {
            return ClinicWaitingAuthenticationFragment.newInstance(branchId, userId);
        }

        public static Fragment GetWorkerFragment(int branchId, int workerId) {
            return WorkersFragment.newInstance(branchId, workerId);
        }

        public static NotificationInformationFragment GetNotificationFragment(int notificationId) {
            return NotificationInformationFragment.newInstance(notificationId);
        }

    }
}
