/*
 * Picks the certificate form from the year of the services: 2024 and later give Order824 and
 * earlier years give Order289, so 2023 gives Order289.
 */
package ru.jalnezo.simedpatientcommon.core.entities

/**
 * Форма справки об оплате медицинских услуг для налоговой.
 */
enum class TaxationOrderType {
    /** Форма по приказу Минздрава России и МНС России № 289/БГ-3-04/256 (услуги до 2024 года) */
    Order289,

    /** Форма по приказу ФНС России № ЕД-7-11/824@ (услуги с 2024 года) */
    Order824;

    companion object {
        fun getByYear(year: Int): TaxationOrderType = if (year >= 2024) Order824 else Order289
    }
}
