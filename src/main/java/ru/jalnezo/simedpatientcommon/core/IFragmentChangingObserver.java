/*
 * Callbacks a host screen implements so other code can replace the shown fragment under a tag,
 * with or without animation and a back button, show a dialog fragment, or start an activity with
 * string extras.
 */
package ru.jalnezo.simedpatientcommon.core;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.Map;

public interface IFragmentChangingObserver {
    
    void ChangeFragment(Fragment fragment, String fragmentTag, boolean ShowBackButton);
    void ChangeFragmentAnimated(Fragment fragment, String fragmentTag, boolean ShowBackButton);
    
    void ShowDialog(DialogFragment fragment, String fragmentTag);
    
    void StartActivity(Class activityClass, Map<String, String> extraParams);
    
}
