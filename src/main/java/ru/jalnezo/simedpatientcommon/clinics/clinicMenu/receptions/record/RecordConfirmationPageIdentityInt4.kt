package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

/**
 * Returns its argument unchanged, so 0 maps to 0 and 7 to 7.
 */
private object RecordConfirmationPageIdentityInt4 : (Int) -> Int {
    override fun invoke(p1: Int): Int {
        return p1
    }

}
