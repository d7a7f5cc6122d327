/*
 * Declares the callback through which the chain's host learns that a step finished, given that
 * step's tag.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record;

/**
 * The host of the record chain: told when a step (named by its fragment tag) is done, it shows the
 * next one.
 */
public interface IRecordChainListener {
    void onRecordChainSuccess(String tag);
}
