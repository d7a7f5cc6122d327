package ru.jalnezo.simedpatientcommon.core.models

/**
 * Интерфейс слушателя для получения уведомлений о статусе оплаты.
 */
interface PaymentStatusListener {
    /**
     * Called when a payment begins; errors arrive with a message text.
     */
    fun onPaymentStart()
    fun onPaymentError(message: String)
}
