/*
 * Main screen of the app: it sets up the toolbar, drawer and navigation graph, starts message
 * loading and the background message alarm for the current user, and opens a target screen when
 * launched with notification extras. Screens are swapped either by the navigation controller
 * (drawer items) or by manual fragment transactions on the same host (ChangeFragment), and both
 * share one support fragment manager back stack. A back-stack listener records the top fragment's
 * class name, and onBackPressed uses it to clear matching selections in the reception view model
 * before going back. onCreate must assign checkActionWorker before onStart and onStop use it.
 */
package ru.jalnezo.simedpatientcommon.start;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.jalnezo.simedpatientcommon.CustomPinActivity;
import ru.jalnezo.simedpatientcommon.DataPathDefault;
import ru.jalnezo.simedpatientcommon.IMainActivity;
import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.ToastMaster;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments.EMRListFragment;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.ReceptionRecordInfoFragment;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.ReceptionRecordsFragment;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.ReceptionRecordsViewModel;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.IRecordChainListener;
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionFragments;
import ru.jalnezo.simedpatientcommon.clinics.clinicServices.CheckActionWorker;
import ru.jalnezo.simedpatientcommon.clinics.clinicServices.OnUpdateUI;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.ProblemsViewModel;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.list.ProblemsFragment;
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.messages.ProblemMessagesFragment;
import ru.jalnezo.simedpatientcommon.core.ApplicationNotificationType;
import ru.jalnezo.simedpatientcommon.core.IFragmentChangingObserver;
import ru.jalnezo.simedpatientcommon.core.StartIntentAndFinishListener;
import ru.jalnezo.simedpatientcommon.core.businessLogic.ApplicationDataManager;
import ru.jalnezo.simedpatientcommon.core.businessLogic.ClinicDataManager;
import ru.jalnezo.simedpatientcommon.core.businessLogic.UserDataManager;
import ru.jalnezo.simedpatientcommon.core.entities.ClinicDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp;
import ru.jalnezo.simedpatientcommon.core.entities.NotificationAppViewModel;
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel;
import ru.jalnezo.simedpatientcommon.core.models.ProfileNavigationModel;
import ru.jalnezo.simedpatientcommon.core.models.ReceptionRecordViewModel;
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel;
import ru.jalnezo.simedpatientcommon.notifications.models.GetMessagesRequest;
import ru.jalnezo.simedpatientcommon.notifications.repository.MessageDBRepository;
import ru.jalnezo.simedpatientcommon.notifications.repository.MessageRepositoryManager;
import ru.jalnezo.simedpatientcommon.notifications.service.BackgroundAlarmManagerCreator;
import ru.jalnezo.simedpatientcommon.notifications.ui.NotificationDialogFragment;
import ru.jalnezo.simedpatientcommon.notifications.ui.NotificationsFragment;
import ru.jalnezo.simedpatientcommon.notifications.ui.UnreadMessagesViewModel;

import zaldetra.roman.simedpatient_security.PinCompatActivity;
import zaldetra.roman.simedpatient_security.managers.LockManager;

/**
 * Acts as the host for fragments through several listener interfaces, so fragments drive
 * navigation by calling ChangeFragment, goToMainFragment and similar methods here.
 */
public class MainIntentAndListener extends PinCompatActivity implements IFragmentChangingObserver, IRecordChainListener, IMainActivity, NavigationView.OnNavigationItemSelectedListener, StartIntentAndFinishListener {

    private AppBarConfiguration mAppBarConfiguration;
    private NavigationView navigationView;
    private ImageView mIvNotifications;
    private final String TAG = "MainActivity";
    private ApplicationDataManager manager;
    /**
     * Set by the first back press on an exit screen and cleared by a delayed handler after 2000
     * ms; a second press while it is true exits.
     */
    private boolean doubleBackToExitPressedOnce = false;
    public final static String ARG_DOC_ID = "DOC_ID";
    public final static String ARG_CLIENT_CARD = "clinicCard";
    /**
     * Reception booking state from the record package, distinct from receptionRecordModel below;
     * onBackPressed resets its selections as the booking screens are left.
     */
    private ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel receptionViewModel;
    private ReceptionRecordViewModel receptionRecordModel;
    private UserDataViewModel userModel;
    private NavController navController;
    private FragmentManager fragmentManager;
    /**
     * Simple class name of the last fragment in the manager, updated on every back-stack change;
     * empty until the first change.
     */
    private String currentFragment;
    private CheckActionWorker checkActionWorker;
    private UnreadMessagesViewModel unreadMessagesViewModel;

    /**
     * The fields below are filled from launch extras by readMainActivityExtras and consumed by
     * showTargetView.
     */
    private String targetViewId;
    private String barcode;
    private String doctorId;
    private int targetClinicId;
    private ApplicationNotificationType targetViewType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Extras are read before initUI but applied only after the view models and alarm are set
        // up, so the target fragment replaces whatever the navigation graph showed first.
        Bundle params = getIntent().getExtras();

        initUI();

        // Receivers registered here are unregistered in onDestroy.
        userModel = new ViewModelProvider(this).get(UserDataViewModel.class);
        userModel.registerReceivers();
        receptionRecordModel = new ViewModelProvider(this).get(ReceptionRecordViewModel.class);

        // Keeps the reception record model's user in step with the active user whenever it
        // changes.
        userModel.getActiveUserLD().observe(this, new Observer<UserDataModel>() {
            @Override
            public void onChanged(UserDataModel userDataModel) {
                receptionRecordModel.setCurrentUser(userDataModel);
            }
        });

        // Unlike updateApplicationMessages, this reloads users from the database before reading
        // the current one; with no user, no alarm is scheduled.
        UserDataModel currentUser = UserDataManager.getInstance(this).LoadFromDB().getCurrentUser();

        if (currentUser != null) {
            GetMessagesRequest request = new GetMessagesRequest();
            // onlyNew is true, so the background alarm polls only for new messages of type 0 for
            // this phone, clinic and barcode.
            request.onlyNew = true;
            request.messageType = 0;
            request.phone = currentUser.Phone;

            int clinicId = ClinicDataManager.getInstance(this).getApplicationClinicId();
            request.medorgId = clinicId;
            request.barcode = UserDataManager.getInstance(this).getBarcodeObserver(request.medorgId, currentUser.PatientId);

            boolean isStarted = BackgroundAlarmManagerCreator.isStarted(this, request);

            // If an alarm for this request already exists it is cancelled and recreated, so after
            // onCreate exactly one alarm carries the current request.
            if (!isStarted) {
                BackgroundAlarmManagerCreator.createBackgroundHttpAlarmManager(getApplicationContext(), request);
            } else {
                ToastMaster.Debug(this, "MessagesAlarmMAnager уже запущен");
                BackgroundAlarmManagerCreator.cancel(this, request);
                BackgroundAlarmManagerCreator.createBackgroundHttpAlarmManager(getApplicationContext(), request);
            }
        }

        if (savedInstanceState != null) {
            System.out.println();
        }

        if (params != null) {
            readMainActivityExtras(params);
            showTargetView();
        }

        requestPermission();

        updateService();
    }

    private void updateService() {
        // Activity-scoped view model, so the same worker instance survives configuration changes
        // and is the one onStart and onStop use.
        checkActionWorker = new ViewModelProvider(this).get(CheckActionWorker.class);

        final ReceptionRecordsViewModel mViewModel = new ViewModelProvider(this).get(ReceptionRecordsViewModel.class);
        // When the worker signals an update, both the user's record list and the single record are
        // reloaded in the background.
        checkActionWorker.setUpdateUI(new OnUpdateUI() {
            @Override
            public void update() {
                mViewModel.asyncUserRecordsLoading(getApplicationContext());
                mViewModel.asyncUserRecordLoading(getApplicationContext());
            }
        });
    }

    private void requestPermission() {
        // Asked on every onCreate with request code 0; the result callback is not overridden here.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
    }

    @Override
    protected void onStart() {
        super.onStart();
        checkActionWorker.onStartCommand();
    }

    @Override
    protected void onStop() {
        // The worker is stopped before the superclass handles onStop, mirroring onStart where it
        // starts after super.
        checkActionWorker.onStop();
        super.onStop();
    }

    private void showTargetView() {
        // Overwrites any clinic_id read from the extras with the stored application clinic id, so
        // every branch below uses that value.
        this.targetClinicId = DataPathDefault.clinicIdLoadFromXml(this);

        // Each branch maps the notification type to a screen and adds it to the back stack under
        // TAG; if targetViewType is null or matches no branch, nothing is opened.
        if (targetViewType == ApplicationNotificationType.SiMedMobileProblem) {
            try {
                // A null or non-numeric id throws NumberFormatException, which falls back to the
                // problem list for the clinic.
                int problemId = Integer.parseInt(targetViewId);
                ChangeFragment(ProblemMessagesFragment.newInstance(targetClinicId, problemId), TAG, true);
            } catch (NumberFormatException ex) {
                ChangeFragment(ProblemsFragment.newInstance(targetClinicId, 0), TAG, true);
            }
        } else if (targetViewType == ApplicationNotificationType.reception_record) {
            ChangeFragment(ReceptionRecordsFragment.newInstance(0, 0), TAG, true);
        } else if (targetViewType == ApplicationNotificationType.emr_documents) {
            ChangeFragment(EMRListFragment.newInstance(), TAG, true);
        } else if (targetViewType == ApplicationNotificationType.notification || targetViewType == ApplicationNotificationType.DocumentForReviewAdvanced) {
            MessageDBRepository repository = new MessageDBRepository();

            // Any failure, such as an unparsable id or a lookup that does not return a message,
            // falls back to the full notifications list.
            try {
                int notify_id = Integer.parseInt(targetViewId);

                NotificationApp message = repository.GetNotificationRemoteMessage(getApplicationContext(), notify_id);
                Fragment fragment = ApplicationDataManager.CommonApplicationFragments.GetNotificationFragment(message.notificationId);
                ChangeFragment(fragment, TAG, true);
            } catch (Exception ex) {
                ChangeFragment(NotificationsFragment.getInstance(), TAG, true);
            }
        }
        else if(targetViewType == ApplicationNotificationType.DocumentForReview) {
            // The doctor id path is tried first; if doctorId is null, non-numeric or preloading
            // throws, the target id is used instead, and a bad target id is only logged.
            try {
                ReceptionRecordInfoFragment.preLoadWithDialog(this, Integer.parseInt(doctorId), barcode);
            } catch (Exception ex) {
                try {
                    ReceptionRecordInfoFragment.preLoadAndStart(this, Integer.parseInt(targetViewId), barcode);
                } catch (NumberFormatException nfe) {
                    Log.e(TAG, nfe.toString());
                }
            }
        }
        else if(targetViewType == ApplicationNotificationType.ReceptionRecordReminder) {
            MessageDBRepository repository = new MessageDBRepository();

            try {
                int notify_id = Integer.parseInt(targetViewId);

                NotificationApp message = repository.GetNotificationRemoteMessage(getApplicationContext(), notify_id);
                // Wraps the stored message together with a clinic model holding only the clinic
                // id, which is what the dialog fragment receives.
                NotificationAppViewModel viewModel = new NotificationAppViewModel();
                viewModel.notificationData = message;

                ClinicDataModel clinicDataModel = new ClinicDataModel();
                clinicDataModel.ClinicId = DataPathDefault.clinicIdLoadFromXml(this);

                viewModel.clinicData = clinicDataModel;

                // The dialog fragment is placed as a normal replacement on the back stack through
                // ChangeFragment, not shown with ShowDialog.
                ChangeFragment(NotificationDialogFragment.newInstance(viewModel), TAG, true);
            } catch (Exception ex) {
                Log.e(TAG, ex.toString());
                ChangeFragment(NotificationsFragment.getInstance(), TAG, true);
            }
        }
    }

    /**
     * Each field is overwritten only when its key is present, so missing keys leave earlier values
     * untouched.
     */
    protected void readMainActivityExtras(Bundle params) {
        String messageTarget = params.getString("target_type");
        String messageId = params.getString("target_id");
        String clinic_id = params.getString("clinic_id");
        String barcode = params.getString("clientCard");
        String doctorId = params.getString(ARG_DOC_ID);

        Log.i(TAG, "readMainActivityExtras "+messageTarget+ " "+messageId);

        if (messageTarget != null)
            targetViewType = ApplicationNotificationType.getValue(messageTarget);

        if (messageId != null)
            targetViewId = messageId;

        if (clinic_id != null)
            targetClinicId = Integer.parseInt(clinic_id);

        if(barcode != null) {
            this.barcode = barcode;
        }

        if(doctorId != null) {
            this.doctorId = doctorId;
        }
    }

    public void openPinCreation() {
        Intent intent = new Intent(this, CustomPinActivity.class);
        // Type 0 with request code 11 opens the PIN screen;
        // checkPinCreationAndInitializeIfNotExist uses the same pair.
        intent.putExtra("type", 0);

        startActivityForResult(intent, 11);
    }

    private void initUI() {
        getApplicationContext();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Destinations listed here are top level: the toolbar shows the drawer toggle instead of
        // an up arrow on them.
        mAppBarConfiguration = new AppBarConfiguration.Builder(R.id.nav_home, R.id.nav_workers, R.id.nav_clinic_doctors,
                R.id.nav_card, R.id.nav_records, R.id.nav_profile, R.id.nav_clinic_messages,
                R.id.nav_problem, R.id.nav_medical_data, R.id.nav_problem_menu).setOpenableLayout(drawer).build();

        navController = Navigation.findNavController(this, R.id.nav_host_fragment);

        NavigationUI.setupActionBarWithNavController(this, navController, mAppBarConfiguration);

        mIvNotifications = (ImageView)findViewById(R.id.iv_notification);

        mIvNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChangeFragment(NotificationsFragment.getInstance(), "NotificationsFragment", true);
            }
        });

        receptionViewModel = new ViewModelProvider(this).get(ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel.class);

        fragmentManager = getSupportFragmentManager();

        // Takes the last fragment in the manager's list as the visible one and stores its simple
        // class name for onBackPressed.
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {

                List<Fragment> fragmentList = fragmentManager.getFragments();
                Fragment fragment = fragmentList.get(fragmentList.size()-1);

                currentFragment = fragment.getClass().getSimpleName();
            }
        });

        unreadMessagesViewModel = new ViewModelProvider(this).get(UnreadMessagesViewModel.class);
        // Switches the bell icon to the unread variant while the count is above zero, for example
        // 3 unread gives the unread icon and 0 gives the plain one.
        unreadMessagesViewModel.getUnreadMessagesCount().observe(this, count -> {
            if(count>0)
                mIvNotifications.setImageDrawable(getResources().getDrawable(R.drawable.ic_unread_notify, null));
            else
                mIvNotifications.setImageDrawable(getResources().getDrawable(R.drawable.ic_notify, null));
        });

        // Triggers an initial count so the icon is correct before any message arrives.
        unreadMessagesViewModel.updateUnreadMessagesCount(this);

        updateApplicationMessages();
    }


    /**
     * Starts a one-off HTTP load of all messages (onlyNew false), unlike the background alarm,
     * which asks only for new ones; nothing happens without a current user.
     */
    private void updateApplicationMessages() {
        UserDataModel currentUser = UserDataManager.getInstance(this).getCurrentUser();

        if (currentUser != null) {
            MessageRepositoryManager messageRepositoryManager = new MessageRepositoryManager();
            GetMessagesRequest request = new GetMessagesRequest();
            request.messageType = 0;
            request.onlyNew = false;
            request.phone = currentUser.Phone;
            int clinicId = ClinicDataManager.getInstance(this).getApplicationClinicId();
            request.medorgId = clinicId;
            request.barcode = UserDataManager.getInstance(this).getBarcodeObserver(request.medorgId, currentUser.PatientId);
            messageRepositoryManager.startHttpLoading(this, request);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        userModel.unregisterReceivers();
        super.onDestroy();
    }

    private void checkPinCreationAndInitializeIfNotExist() {
        // Opens PIN creation only when no passcode is set yet.
        boolean isPinSet = LockManager.getInstance().getAppLock().isPasscodeSet();

        if (isPinSet == false) {
            Intent intent = new Intent(this, CustomPinActivity.class);
            intent.putExtra("type", 0);

            startActivityForResult(intent, 11);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        // navigateUp opens the drawer on top-level destinations or moves up the graph; if it does
        // nothing, the default up handling runs.
        return NavigationUI.navigateUp(navController, mAppBarConfiguration)
                || super.onSupportNavigateUp();
    }

    @Override
    public void onBackPressed() {
        navController.getCurrentBackStackEntry();

        FragmentManager fm = getSupportFragmentManager();
        // Manual fragments are on the back stack: clear the booking selection that belonged to the
        // screen being left, then pop normally.
        if (fm.getBackStackEntryCount() > 0) {

            if (!TextUtils.isEmpty(currentFragment)) {
                switch (currentFragment) {
                    case "ProblemMessagesFragment":
                        // Refreshes the problem list so the screen returned to reflects messages
                        // just viewed.
                        ProblemsViewModel problemsViewModel = new ViewModelProvider(this).get(ProblemsViewModel.class);
                        problemsViewModel.updateProblemsWithAlreadySelectedUser(this);
                        // On the profile destination an extra entry is popped, so together with
                        // super.onBackPressed two entries are removed.
                        if (navController.getCurrentDestination().getId() == R.id.nav_profile)
                            getSupportFragmentManager().popBackStack();
                        break;
                    case "PdfViewerFragment":
                        if (navController.getCurrentDestination().getId() == R.id.nav_profile)
                            getSupportFragmentManager().popBackStack();
                        break;
                    case "ServiceSelectionFragment":
                        receptionViewModel.setSelectedServices(new ArrayList<>());
                        receptionViewModel.setNoServicesFlag(false);
                        break;
                    case "WorkerSelectionFragment":
                        receptionViewModel.setSelectedWorker(null);
                        break;
                    case "DoctorSelectionFragment":
                        receptionViewModel.setSelectedDoctor(null);
                        // -1 is the value written here for no chosen doctor.
                        receptionViewModel.setDoctorId(-1);
                        break;
                    case "DateTimeSelectionFragment":
                        receptionViewModel.setSelectedReceptionDate("");
                        receptionViewModel.setSelectedTimeList(new ArrayList<>());
                        break;
                }
            }
            super.onBackPressed();
        } else if (navController.getCurrentDestination().getId() == R.id.nav_profile) {
            ProfileNavigationModel vm = new ViewModelProvider(this).get(ProfileNavigationModel.class);

            if (vm.isOnStartPage())
                clickClose();
            else
                super.onBackPressed();
        } else {
            // The full-screen map pops back to its caller; any other destination treats back as an
            // exit request.
            if (navController.getCurrentDestination().getId() == R.id.yandexMapFullFragment) navController.popBackStack();
            else clickClose();
        }
    }

    private void clickClose() {
        if (doubleBackToExitPressedOnce) {
            // Second press within 2000 ms: press at t=0 shows the toast, press at t=1.5 s exits,
            // while a press at t=2.5 s shows the toast again.
            super.onBackPressed();
        } else {
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, "Нажмите еще раз для выхода", Toast.LENGTH_SHORT).show();

            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }

    @Override
    public void goToMainFragment() {
        // Pops to the first entry inclusively, which clears every manual back-stack entry: entries
        // A, B, C are all removed by popping A inclusive.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            String tag = fragmentManager.getBackStackEntryAt(0).getName();
            fragmentManager.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public void goToReceptionsFragment() {
        goToMainFragment();

        navController.navigate(R.id.nav_records);
        navigationView.setCheckedItem(R.id.nav_records);
    }

    @Override
    public void ChangeFragment(Fragment fragment, String tag, boolean isReverse) {
        replaceMainFragment(fragment, tag, isReverse, false);
    }

    @Override
    public void StartActivity(Class activity, Map<String, String> params) {
        // Every map entry becomes a string extra; a null map starts the activity with no extras.
        Intent intent = new Intent(this, activity);
        if (params != null) {
            Set<Map.Entry<String, String>> set = params.entrySet();
            for (Map.Entry<String, String> entry : set) {
                intent.putExtra(entry.getKey(), entry.getValue());
            }
        }

        startActivity(intent);
    }

    @Override
    public void ShowDialog(DialogFragment fragment, String tag) {
        FragmentManager fm = getSupportFragmentManager();
        // Shown through the activity's own fragment manager, not a child manager.
        fragment.show(fm, tag);
    }

    @Override
    public void ChangeFragmentAnimated(Fragment fragment, String tag, boolean isReverse) {
        replaceMainFragment(fragment, tag, isReverse, true);
    }

    @Override
    public void startActivityFinish(Class activity) {
        // The current activity is finished after starting the new one, so back does not return
        // here.
        Intent mainIntent = new Intent(this, activity);
        startActivity(mainIntent);
        finish();
    }

    protected void replaceMainFragment(Fragment fragment, String tag, boolean isReverse, boolean animated) {
        try {
            // isReverse true records the replacement on the back stack under tag so back restores
            // the previous screen; false replaces without history.
            if (!isReverse) {

                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                if (animated) {
                    // Only enter and exit animations are set; pop transitions get none.
                    ft.setCustomAnimations(R.anim.fragment_animation, R.anim.back_fragment_animation);
                }

                ft.replace(R.id.nav_host_fragment, fragment).commit();
            } else {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                if (animated) {
                    ft.setCustomAnimations(R.anim.fragment_animation, R.anim.back_fragment_animation);
                }

                ft.replace(R.id.nav_host_fragment, fragment).addToBackStack(tag).commit();
            }
        } catch (Exception ex) {
            // A failing transaction is logged under the caller's tag and the screen stays as it
            // was.
            Log.e(tag, ex.toString());
        }
    }

    @Override
    public void onRecordChainSuccess(String TAG) {
        // The activity-scoped provider returns the same booking view model held in
        // receptionViewModel, so the next fragment is chosen from the current booking state.
        ChangeFragment(ReceptionFragments.getReceptionFragment(new ViewModelProvider(this).get(ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel.class)), TAG, true);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Single-top launch avoids stacking a second copy when the current item is selected again.
        NavOptions options = new NavOptions.Builder()
                .setLaunchSingleTop(true)
                .setEnterAnim(R.anim.nav_default_enter_anim)
                .setExitAnim(R.anim.nav_default_exit_anim)
                .setPopEnterAnim(R.anim.nav_default_pop_enter_anim)
                .setPopExitAnim(R.anim.nav_default_pop_exit_anim)
                .build();
        navController.navigate(item.getItemId(), null, options);
        item.setChecked(true);

        // Queues one pop per manual back-stack entry present, so fragments placed by
        // ChangeFragment do not remain over the newly selected destination.
        for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
            getSupportFragmentManager().popBackStack();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        // Returning true marks the item as selected in the drawer.
        return true;
    }
}
