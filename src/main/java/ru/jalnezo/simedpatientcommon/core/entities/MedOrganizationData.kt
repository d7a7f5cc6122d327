/*
 * Holds a medical organization's profile and its branch list, and isEquals compares two instances
 * field by field. The branch comparison runs first and depends on order, then every scalar field
 * is compared with ==.
 */
package ru.jalnezo.simedpatientcommon.core.entities

import androidx.annotation.Keep

@Keep
data class MedOrganizationData(
    val allowAccess: Boolean,
    val medOrgId: Int,
    val name: String,
    val legalName: String?,
    val legalAddress: String?,
    val phones: String?,
    val paymentRulesLink: String?,
    val paymentReturnRulesLink: String?,
    val personPolicyLink: String?,
    val privacyPolicyLink: String?,
    val personAgreementLink: String?,
    val userDomain: String?, // привязка к сайту организации
    val ogrn: String?, // «Основной государственный регистрационный номер»
    val kpp: String?, // Код причины постановки на учет
    val webSiteLink: String?,
    val telegram: String?,
    var branches: List<BranchDataModel>
) {
    /**
     * Branches are compared through each element's IsEquals method rather than through List
     * equality.
     */
    fun isEquals(other: MedOrganizationData): Boolean {
        // Differing branch counts return false at once, which also keeps other.branches[i] within
        // bounds in the loop below.
        if (branches.size != other.branches.size)
            return false

        // Pairs branches by position, so the same branches in another order count as unequal.
        for (i in branches.indices) {
            val branchData = branches[i].IsEquals(other.branches[i])
            if (!branchData)
                return false
        }

        // Nullable strings compare equal when both are null.
        return allowAccess == other.allowAccess
                && medOrgId == other.medOrgId
                && name == other.name
                && legalName == other.legalName
                && legalAddress == other.legalAddress
                && phones == other.phones
                && paymentRulesLink == other.paymentRulesLink
                && paymentReturnRulesLink == other.paymentReturnRulesLink
                && personPolicyLink == other.personPolicyLink
                && privacyPolicyLink == other.privacyPolicyLink
                && personAgreementLink == other.personAgreementLink
                && userDomain == other.userDomain
                && ogrn == other.ogrn
                && kpp == other.kpp
                && webSiteLink == other.webSiteLink
                && telegram == other.telegram
    }
}
