/*
 * Single callback to which CheckActionWorker forwards the reception-documents broadcast.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicServices;

/**
 * Called when finished actions may have changed what the screen shows.
 */
public interface OnUpdateUI {
    void update();
}
