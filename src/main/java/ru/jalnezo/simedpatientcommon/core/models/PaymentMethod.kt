/*
 * Payment options, each with a numeric code, display title and optional icon; None has an empty
 * title.
 */
package ru.jalnezo.simedpatientcommon.core.models

enum class PaymentMethod (val method: Int, val title: String = "", val icon: Int? = null){
    None(0),
    NoPayment(1, "Без оплаты"),
    PayLater(2, "Оплатить в клинике"),
    PayNow(3, "Оплатить онлайн"),
    PayByDMS(4, "За счёт полиса ДМС")
}
