/*
 * Identity document kinds, each tied to a numeric code and a string resource for its label.
 * getTypeById and getTextId both scan the entries by code, and sortedOptions gives the order in
 * which the kinds are offered for choice.
 */
package ru.jalnezo.simedpatientcommon.core.constants

import ru.jalnezo.simedpatientcommon.R

/**
 * textId is an Android string resource id, so it needs a Context to become text.
 */
enum class IdentityDocumentType(val num: Int, val textId: Int)
{
    /**
     * Codes are not contiguous, so the ordinal cannot stand in for num.
     */
    BirthCertificate(3, R.string.id_birth_crt),
    OfficerID(4, R.string.id_officer_id),
    MinMorFlotPassport(6, R.string.id_minmorflot),
    ForeignPassport(10, R.string.id_foreign_passport),
    ResidentCardRF(12, R.string.id_resident_card),
    RefugeID(13, R.string.id_refuge_id),
    TemporaryIdentityCardRF(14, R.string.id_temporary_id),
    TemporaryResidencePermitRF(15, R.string.id_temporary_residence),
    CertificateGrantingTemporaryAsylum(18, R.string.id_temporary_asylum),
    PassportRF(21, R.string.id_passport),
    InternationalPassportRF(22, R.string.id_international_passport),
    ForeignBirthCertificate(23, R.string.id_foreign_birth_crt),
    MilitaryID(24, R.string.id_military_id),
    SailorPassport(26, R.string.id_sailor_passport),
    ReserveOfficerID(27, R.string.id_reserve_officer_id),
    ForeignResidentCard(62, R.string.id_foreign_resident_card);

    companion object
    {
        @JvmStatic
        fun getTypeById(id: Int): IdentityDocumentType?
        {
            // Linear scan by code, e.g. 21 gives PassportRF and 5 gives null.
            for (type in IdentityDocumentType.values())
            {
                if (type.num == id)
                {
                    return type
                }
            }

            return null
        }

        @JvmStatic
        fun getTextId(value: Int): Int?
        {
            // Same scan as getTypeById, but it returns the label resource, or null for an unknown
            // code.
            for (type in IdentityDocumentType.values())
                if (type.num == value)
                    return type.textId

            return null
        }

        // Lists all sixteen entries once, Russian passports first and the maritime documents last;
        // the codes play no part in this order.
        val sortedOptions = listOf(
            IdentityDocumentType.PassportRF,
            IdentityDocumentType.InternationalPassportRF,
            IdentityDocumentType.BirthCertificate,
            IdentityDocumentType.ForeignPassport,
            IdentityDocumentType.ForeignBirthCertificate,
            IdentityDocumentType.ForeignResidentCard,
            IdentityDocumentType.CertificateGrantingTemporaryAsylum,
            IdentityDocumentType.TemporaryResidencePermitRF,
            IdentityDocumentType.TemporaryIdentityCardRF,
            IdentityDocumentType.RefugeID,
            IdentityDocumentType.ResidentCardRF,
            IdentityDocumentType.OfficerID,
            IdentityDocumentType.ReserveOfficerID,
            IdentityDocumentType.MilitaryID,
            IdentityDocumentType.SailorPassport,
            IdentityDocumentType.MinMorFlotPassport
        )
    }
}
