/*
 * Mutable row holder for a clinic setting, tied to its clinic by clinicId; the five-argument
 * constructor takes its values in field order, ending with the system flag.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

/**
 * Строка таблицы CLINIC_SETTINGS: настройка приложения для клиники.
 */
public class MobileSettingsEntity {
    public int id;
    public int clinicId;
    public String name;
    public String value;
    // Настройка пришла с сервера (системная)
    public boolean system;

    public MobileSettingsEntity() {
    }

    public MobileSettingsEntity(int id, int clinicId, String name, String value, boolean system) {
        this.id = id;
        this.clinicId = clinicId;
        this.name = name;
        this.value = value;
        this.system = system;
    }
}
