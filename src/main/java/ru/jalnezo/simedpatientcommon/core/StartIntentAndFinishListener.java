/*
 * Takes a raw Class, so any activity class can be passed to open.
 */
package ru.jalnezo.simedpatientcommon.core;

/**
 * A host activity that can open another activity and close itself (e.g. back to the splash screen
 * after sign-out).
 */
public interface StartIntentAndFinishListener {
    void startActivityFinish(Class activity);
}
