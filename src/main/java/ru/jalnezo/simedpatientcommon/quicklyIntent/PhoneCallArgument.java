/*
 * Host screens implement this so PhoneCallFragment can read which clinic and branch it calls.
 */
package ru.jalnezo.simedpatientcommon.quicklyIntent;

/**
 * Implemented by the screen that hosts PhoneCallFragment: tells it which clinic and branch to call.
 * Branch 0 means the clinic's main phone.
 */
public interface PhoneCallArgument {
    int getBranch();

    int getClinic();
}
