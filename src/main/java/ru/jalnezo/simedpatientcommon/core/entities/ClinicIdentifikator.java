/*
 * Request body carrying only the numeric clinic id medorgId.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

/**
 * Тело запроса с идентификатором клиники.
 */
public class ClinicIdentifikator {
    public int medorgId;

    public ClinicIdentifikator() {
    }
}
