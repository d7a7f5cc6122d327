/*
 * A single-method callback, so it can be passed as a lambda or a method reference.
 */
package ru.jalnezo.simedpatientcommon.core.businessLogic.chain;

/**
 * Told by SettingsManager when the clinic's settings have been saved, so it can read them again.
 */
public interface ListenerSettingManager {
    void saveSetting();
}
