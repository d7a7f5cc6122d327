/*
 * Splash screen that reads launch extras, then runs a clinic-data actuality check and an
 * authorization-state update side by side. It opens the subclass's start activity once both report
 * back. The two callbacks coordinate through two flags guarded by one lock: firstStepCompleted
 * lets the second finisher proceed, and nextScreenOpened stops the start activity from being
 * launched twice. A failed or cancelled clinic check opens the next screen at once without waiting
 * for authorization.
 */
package ru.jalnezo.simedpatientcommon.core.basicComponents;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

import ru.jalnezo.simedpatientcommon.DataPathDefault;
import ru.jalnezo.simedpatientcommon.SLogger;
import ru.jalnezo.simedpatientcommon.authorization.v2.ClinicAuthorizer;
import ru.jalnezo.simedpatientcommon.core.OnAsynchronousProcessingChangesListener;
import ru.jalnezo.simedpatientcommon.core.businessLogic.ClinicDataManager;
import ru.jalnezo.simedpatientcommon.core.businessLogic.SettingsManagerV2;
import ru.jalnezo.simedpatientcommon.start.StartActivity;

/**
 * Базовый класс сплеш-экрана, отвечающий за подготовку данных приложения, и в конце вызывает StartActivity
 */
public abstract class BaseSplashActivity extends AppCompatActivity {

    public static final String ARG_TARGET_TYPE = "target_type";
    public static final String ARG_TARGET_ID = "target_id";
    public static final String ARG_DOC_ID = "DOC_ID";
    public static final String ARG_CLINIC_ID = "clinic_id";
    public static final String ARG_CLIENT_CARD = "clientCard";
    public static final String ARG_NOTIFICATION_ID = "notificationId";

    /**
     * Built by readMainActivityExtras and forwarded as string extras; stays null when the launch
     * intent has no extras.
     */
    private Map<String,String> mainActivityExtras;

    private static final String TAG = "SplashActivity";

    private Boolean firstStepCompleted = false;
    /**
     * Single lock for both flags, so each test-and-set is atomic whichever thread delivers a
     * callback.
     */
    private final Object __syncObject = new Object();
    private boolean nextScreenOpened = false;
    // возвращает true, если первый шаг уже был завершён ранее
    private boolean InitApplicationFirstStepCompleted(){
        // With each loader calling once, the first to finish gets false and the second gets true,
        // which means both are done.
        boolean complete;
        synchronized (__syncObject) {
            complete = firstStepCompleted;
            firstStepCompleted = true;
        }
        return complete;
    }

    // возвращает true только при первом вызове, чтобы следующий экран открывался один раз
    private boolean openNextScreenOnce(){
        synchronized (__syncObject) {
            boolean opened = nextScreenOpened;
            nextScreenOpened = true;
            return !opened;
        }
    }

    protected abstract int getLayoutSplashActivity();

    protected abstract Class getStartActivityClass();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getLayoutSplashActivity());

        Bundle extras = getIntent().getExtras();
        // Extras are read before the loaders start, so the map is ready for any completion
        // callback.
        if (extras != null) {
            readMainActivityExtras(extras);
        }

        // проверка актуальности данных клиник и обновление состояния авторизации выполняются параллельно

        ClinicDataManager clinicDataManager = ClinicDataManager.getInstance(this);
        // The listener is registered before CheckActuality is invoked, so the check reports to it.
        clinicDataManager.SetOnAsynchronousProcessingChangesListener(onClinicsInformationLoaderListener)
                .CheckActuality();

        ClinicAuthorizer authorizer = new ClinicAuthorizer(this);
        authorizer.updateAuthorizationState(onAuthenticationInformationChangesListener);

        // Its result feeds neither flag, so it takes no part in deciding when the next screen
        // opens.
        SettingsManagerV2.loadSettingsAndSaveInDb(this);
    }

    private OnAsynchronousProcessingChangesListener<Integer> onAuthenticationInformationChangesListener = new OnAsynchronousProcessingChangesListener<Integer>() {

        @Override
        public void onPreExecute() {

        }

        @Override
        public void doInBackground() {

        }

        @Override
        public void onPostExecute(Integer result) {
            // Example: the clinic check succeeds first and sets the flag; authorization then gets
            // true, wins openNextScreenOnce and launches. If authorization finishes first, it only
            // sets the flag, and the clinic callback does the launch.
            if(InitApplicationFirstStepCompleted() && openNextScreenOnce()) {
                StartActivity(mainActivityExtras);
                finish();
            }
        }

        @Override
        public void onCancelled() {
            // A cancelled or failed authorization update opens the next screen only if the clinic
            // check has already finished.
            if(InitApplicationFirstStepCompleted() && openNextScreenOnce()) {
                StartActivity(mainActivityExtras);
                finish();
            }
        }

        @Override
        public void onError(Exception e) {
            // Treated like success: an error still counts as this loader finishing.
            if(InitApplicationFirstStepCompleted() && openNextScreenOnce()) {
                StartActivity(mainActivityExtras);
                finish();
            }
        }

    };

    /**
     * Accepts two launch formats: target_type/target_id keys, or objectType/objectId keys when
     * either of the first two is missing or empty.
     */
    protected void readMainActivityExtras(Bundle extras) {
        String target_type = extras.getString(ARG_TARGET_TYPE);
        String target_id = extras.getString(ARG_TARGET_ID);
        String clinic_id = extras.getString(ARG_CLINIC_ID);


        if(!TextUtils.isEmpty(target_type) && !TextUtils.isEmpty(target_id)) {
            SLogger.i(TAG, "Приложение запущено с входными параметрами! " + target_type +
                    " - " + target_id);
            // The clinic id is copied only when present; otherwise the map has no clinic entry.
            mainActivityExtras = new HashMap<>();
            mainActivityExtras.put(ARG_TARGET_TYPE, target_type);
            mainActivityExtras.put(ARG_TARGET_ID, target_id);
            if (clinic_id!=null) {
                mainActivityExtras.put(ARG_CLINIC_ID, clinic_id);
            }
            // For type "105" the target id is replaced by notificationId, falling back to
            // target_id. For example, target "7" with notificationId "42" becomes "42", and
            // without notificationId it stays "7".
            if (target_type.equals("105")) {
                String notification = extras.getString(ARG_NOTIFICATION_ID,target_id);
                mainActivityExtras.put(ARG_TARGET_ID, notification);
                SLogger.i(TAG, "notifi id = " + notification);
            }
        }else{
            // This branch always creates the map, so any non-null extras bundle yields a map
            // holding at least the clinic id from DataPathDefault.
            mainActivityExtras = new HashMap<>();
            target_type = extras.getString("objectType");
            String object_id = extras.getString("objectId");
            mainActivityExtras.put(ARG_CLINIC_ID, ""+ DataPathDefault.clinicIdLoadFromXml(this) );
            if(target_type!=null){mainActivityExtras.put(ARG_TARGET_TYPE,target_type);}
            // Type "104" stores notificationId as the target id, which may be null. It returns
            // before the object id and client card are added.
            if(target_type!=null && target_type.equals(""+104)){
                String notification = extras.getString(ARG_NOTIFICATION_ID);
                System.out.println(notification);
                mainActivityExtras.put(ARG_TARGET_ID,notification);
                return;
            }
            String clientCard = extras.getString(ARG_CLIENT_CARD);
            SLogger.i(TAG, "Приложение запущено с входными параметрами! " + target_type +
                    " - " + object_id);
            if(object_id!=null) {mainActivityExtras.put(ARG_TARGET_ID,object_id);}
            // Stored even when null, so past the "104" case this format always has a client card
            // key.
            mainActivityExtras.put(ARG_CLIENT_CARD, clientCard);
            if (target_type!=null && target_type.equals("105")) {
                String notification = extras.getString(ARG_NOTIFICATION_ID,object_id);
                mainActivityExtras.put(ARG_TARGET_ID, notification);
                SLogger.i(TAG, "notifi id = " + notification);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Загружает StartActivity и передает ей extras.
     * @param extras
     */
    public void StartActivity(Map<String,String> extras){
        // Every map entry becomes a string extra. Unlike BaseStartActivity.StartActivity, no task
        // flags are set.
        Intent i = new Intent(this, getStartActivityClass());

        if (extras != null)
            for(Map.Entry<String,String> entry : extras.entrySet())
            {
                i.putExtra(entry.getKey(), entry.getValue());
            }
        startActivity(i);
    }

    /**
     * Raw listener type, so onPostExecute receives an Object; the result is not used.
     */
    private final OnAsynchronousProcessingChangesListener onClinicsInformationLoaderListener = new OnAsynchronousProcessingChangesListener() {
        @Override
        public void onPreExecute() {
        }

        @Override
        public void doInBackground() {

        }

        @Override
        public void onPostExecute(Object result) {
            // Does not call openNextScreenOnce: it launches only when authorization finished
            // first. In that order, authorization saw false and opened nothing, so there is still
            // a single launch.
            if(InitApplicationFirstStepCompleted()) {
                StartActivity(mainActivityExtras);
                finish();
            }
        }

        @Override
        public void onCancelled() {
            // Marks the step done, so a later authorization callback sees true but loses
            // openNextScreenOnce and does not launch again. The toast goes through runOnUiThread
            // so it is shown on the main thread.
            InitApplicationFirstStepCompleted();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "Отменено обновление данных.", Toast.LENGTH_LONG).show();
                }
            });
            if (openNextScreenOnce()) {
                StartActivity(mainActivityExtras);
                finish();
            }
        }

        @Override
        public void onError(Exception e) {
            // Same as cancellation without the toast: the next screen opens at once instead of
            // waiting for authorization.
            InitApplicationFirstStepCompleted();
            if (openNextScreenOnce()) {
                StartActivity(mainActivityExtras);
                finish();
            }
        }
    };
}
