package ru.jalnezo.simedpatientcommon.core.constants

/**
 * Whether a reception record may be paid online (ReceptionRecord.paymentState, sent by name).
 */
enum class PaymentState {
    /** Online payment is not offered for the record. */
    NotAllow,

    /** The record may be paid online. */
    Allow,
}
