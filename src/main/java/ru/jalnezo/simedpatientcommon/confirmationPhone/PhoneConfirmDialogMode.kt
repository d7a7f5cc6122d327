package ru.jalnezo.simedpatientcommon.confirmationPhone

/**
 * Selects what the phone confirmation dialog is used for.
 */
enum class PhoneConfirmDialogMode {
    /** Удаление пользователя */
    DeleteUser,

    /** Подписание */
    SignDocument,

    /** Сброс пароля */
    ResetPassword,

    /** Подтверждение телефона */
    ConfirmPhone
}
