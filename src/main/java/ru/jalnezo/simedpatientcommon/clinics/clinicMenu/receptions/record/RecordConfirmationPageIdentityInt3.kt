package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

/**
 * Returns its argument unchanged, so 5 maps to 5 and -2 to -2.
 */
private object RecordConfirmationPageIdentityInt3 : (Int) -> Int {
    override fun invoke(p1: Int): Int {
        return p1
    }

}
