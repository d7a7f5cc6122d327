/*
 * Because the constant name is what gets stored, renaming a constant stops it matching values
 * stored earlier.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

/**
 * Тип уведомления приложения. В БД и в Parcel хранится имя константы.
 */
public enum NotificationType {
    Notification,
    MedicalRecord,
    Mailing,
    TaxationRequestResult,
    SignContractResult,
    SignReceptionDocumentResult
}
