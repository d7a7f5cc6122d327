/*
 * A single-method Java interface, so Kotlin callers can build it from a lambda.
 */
package ru.jalnezo.simedpatientcommon.profile.newProfile;

/**
 * Opens the screen that follows a profile selection or creation.
 */
public interface NextFragment {
    void startNextFragment();
}
