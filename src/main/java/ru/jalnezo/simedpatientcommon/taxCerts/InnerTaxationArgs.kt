package ru.jalnezo.simedpatientcommon.taxCerts

/**
 * What the tax screen opens with: the guid of a certificate to point at (from a notification), or
 * an empty string for none.
 */
data class InnerTaxationArgs(val certGuid: String)
