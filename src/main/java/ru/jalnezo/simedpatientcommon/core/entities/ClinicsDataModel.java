/*
 * Server reply holding the clinic list under the JSON key clinics.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

import java.util.List;

/**
 * Ответ сервера со списком клиник.
 */
public class ClinicsDataModel {
    public List<ClinicDataModel> clinics;
}
