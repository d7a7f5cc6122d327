package ru.jalnezo.simedpatientcommon.profile.newProfile;

/**
<<<<<<< HEAD
 * What to open once a patient has been chosen.
=======
 * Opens the screen that follows a profile selection or creation.
>>>>>>> auth
 */
public interface NextFragment {
    void startNextFragment();
}
