package ru.jalnezo.simedpatientcommon.core.models

/**
 * Each constant carries a fixed integer code in method, from 0 to 3.
 */
enum class PaymentMethod (val method: Int){
    None(0),
    NoPayment(1),
    PayLater(2),
    PayNow(3)
}
