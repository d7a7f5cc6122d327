/*
 * Keys of the per-clinic options stored in the settings table.
 */
package ru.jalnezo.simedpatientcommon.core.constants

/**
 * SettingsManagerV2 looks settings up by the entry's name, not raw, so renaming an entry changes
 * which stored row is read.
 */
enum class SettingType(val raw: Int)
{
    AllowRecordWithoutServices(0),

    ConferenceLinkIntervalAvailability(1),			//Время доступности ссылки на конференцию

    AllowRecordForAllClinic(2),

    AllowOnlinePayment(3),

    UseMedicalRecords(4),

    PhoneValidationMode(5),

    UseMainPatientCard(6),

    BannerLinearListCellType(7),

    ConfirmationRecordDialogStructure2(8),

    UseEDocumentSigning(110),

    UseLongPersonContract(111),

    MaxAgeForLegalPersonNeeded(112),

    RequireScrollToBottomContractForSigning(113),

    DenyCancelReceptionRecordHourCount(114),

    UseDMSPolicies(115),

    UseTaxationRequests(116),
}
