/*
 * Declares the callback a record-chain step receives when a step finishes, identified by a string
 * tag.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record;

/**
 * One step of the record chain; it reports its own completion under its tag.
 */
public interface IRecordChainElement {
    void onRecordChainSuccess(String tag);
}
