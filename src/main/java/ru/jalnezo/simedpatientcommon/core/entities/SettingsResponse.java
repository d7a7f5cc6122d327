/*
 * Server reply listing a clinic's settings as name-value MobileSetting entries.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

import java.util.List;

/**
 * Ответ сервера с настройками клиники.
 */
public class SettingsResponse {
    public int medorgId;
    public List<MobileSetting> options;
}
