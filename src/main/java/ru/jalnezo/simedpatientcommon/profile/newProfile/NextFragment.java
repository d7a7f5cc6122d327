package ru.jalnezo.simedpatientcommon.profile.newProfile;

/**
 * What to open once a patient has been chosen.
 */
public interface NextFragment {
    void startNextFragment();
}
