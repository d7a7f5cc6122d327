/*
 * Main-window base that runs after the splash screen. onCreate fetches the shared
 * ApplicationDataManager, sets the subclass layout, keeps launch extras, and calls initUI and then
 * StartBusinessLogic. As the fragment-changing observer, it replaces fragments in the subclass
 * container, shows dialogs and starts activities in a fresh task.
 */
package ru.jalnezo.simedpatientcommon.core.basicComponents;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

import ru.jalnezo.simedpatientcommon.SLogger;
import ru.jalnezo.simedpatientcommon.core.IFragmentChangingObserver;
import ru.jalnezo.simedpatientcommon.core.businessLogic.ApplicationDataManager;

/**
 * Описываются сценарии поведения главного окна, после завершения всей предварительной подготовки, включая конвертацию и обновление данных
 */
public abstract class BaseStartActivity extends AppCompatActivity implements IFragmentChangingObserver {

    private Map<String, String> mainActivityExtras;
    private ApplicationDataManager manager;

    public static final String TAG = "BaseStartActivity";

    protected abstract int getActivityLayoutId();

    protected abstract void initUI();

    protected abstract int getViewFrameContainerId();

    protected ApplicationDataManager GetApplicationDataManager(){
        return manager;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched first, so initUI and StartBusinessLogic can already use
        // GetApplicationDataManager. initUI runs before StartBusinessLogic, so the views exist
        // when the logic starts.
        manager = ApplicationDataManager.getInstance(this);
        setContentView(getActivityLayoutId());
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            readMainActivityExtras(extras);
        }

        initUI();

        StartBusinessLogic();
    }

    /**
     * Keeps extras only when both target type and target id are non-empty; clinic id and client
     * card are copied even if null. Otherwise the field stays null until getMainActivityExtras
     * fills it.
     */
    protected void readMainActivityExtras(Bundle extras) {
        String target_type = extras.getString(BaseSplashActivity.ARG_TARGET_TYPE);
        String target_id = extras.getString(BaseSplashActivity.ARG_TARGET_ID);
        String clinict_id = extras.getString(BaseSplashActivity.ARG_CLINIC_ID);
        String client_card = extras.getString(BaseSplashActivity.ARG_CLIENT_CARD);


        if(!TextUtils.isEmpty(target_type) && !TextUtils.isEmpty(target_id)) {

            SLogger.i(TAG, "Приложение открывается с входящими аргументами: type: "
                    + target_type + "; id: " + target_id);

            mainActivityExtras = new HashMap<>();
            mainActivityExtras.put(BaseSplashActivity.ARG_TARGET_TYPE, target_type);
            mainActivityExtras.put(BaseSplashActivity.ARG_TARGET_ID, target_id);
            mainActivityExtras.put(BaseSplashActivity.ARG_CLINIC_ID, clinict_id);
            mainActivityExtras.put(BaseSplashActivity.ARG_CLIENT_CARD,client_card);
        }
    }

    public void setMainActivityExtras(Map<String, String> mainActivityExtras){
        this.mainActivityExtras = mainActivityExtras;
    }

    /**
     * Lazily replaces null with an empty map, so callers always get a map, including after
     * setMainActivityExtras(null).
     */
    public Map<String, String> getMainActivityExtras(){
        Log.i(TAG, "extras: ");
        if (mainActivityExtras == null)
            mainActivityExtras = new HashMap<>();

        return mainActivityExtras;
    }

    protected abstract void StartBusinessLogic();

    @Override
    public void ChangeFragment(Fragment fragment, String tag, boolean addToBackStack) {
        replaceMainFragment(fragment,tag, addToBackStack);
    }

    @Override
    public void ChangeFragmentAnimated(Fragment fragment, String tag, boolean addToBackStack) {
        // No animation is applied; it behaves exactly like ChangeFragment.
        ChangeFragment(fragment, tag, addToBackStack);
    }

    @Override
    public void StartActivity(Class activityClass, Map<String, String> extras) {
        Intent i = new Intent(this, activityClass);

        if (extras != null)
            for(Map.Entry<String,String> entry : extras.entrySet())
            {
                i.putExtra(entry.getKey(), entry.getValue());
            }
        // NEW_TASK together with CLEAR_TASK empties the current task, so the new activity becomes
        // its root and Back does not return here.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    /**
     * Этот метод реализуется для открытия активити, относящейся к приложению, для добавления/изменения PIN-кода
     */
    public abstract void openPinCreation();

    public abstract Class getMainActivityClass();

    @Override
    public void ShowDialog(DialogFragment dialog, String tag) {
        dialog.show(getSupportFragmentManager(), tag);
    }

    /**
     * Replaces whatever is in the subclass container. With addToBackStack, the tag names the
     * back-stack entry so Back restores the previous fragment.
     */
    protected void replaceMainFragment(Fragment fragment, String tag, boolean addToBackStack){
        // Any exception, such as IllegalStateException from committing after state is saved, is
        // swallowed, leaving the current fragment in place.
        try {
            if (!addToBackStack)
                getSupportFragmentManager().beginTransaction().replace(getViewFrameContainerId(), fragment).commit();
            else
                getSupportFragmentManager().beginTransaction().replace(getViewFrameContainerId(), fragment).addToBackStack(tag).commit();
        } catch (Exception e){

        }
    }
}
