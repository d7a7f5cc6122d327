package ru.jalnezo.simedpatientcommon.pinlock

/**
 * What the PIN screen asks for. The order is the order of the title pages of PinLockScreen (the
 * page index is the ordinal); the title is a format string that takes the PIN length.
 */
enum class PinLockMode(val title: String) {
    /** Ввод PIN-кода для разблокировки */
    UnlockPin("Введите PIN-код"),

    /** Создание нового PIN-кода */
    CreatePin("Придумайте PIN-код из %d цифр"),

    /** Повтор нового PIN-кода */
    ConfirmPin("Повторите PIN-код")
}
