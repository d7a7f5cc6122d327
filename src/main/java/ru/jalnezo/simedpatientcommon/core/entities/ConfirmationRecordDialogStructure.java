package ru.jalnezo.simedpatientcommon.core.entities;

/**
 * Настройка клиники "ConfirmationRecordDialogStructure" (JSON). Поля структуры код пока не читает.
 */
public class ConfirmationRecordDialogStructure {
}
