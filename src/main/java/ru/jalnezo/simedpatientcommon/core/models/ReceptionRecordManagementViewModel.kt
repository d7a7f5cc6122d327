package ru.jalnezo.simedpatientcommon.core.models

/**
 * The view model of the shown reception record (documents, cancel, review): the screens that manage
 * a record name ReceptionRecordViewModel this way.
 */
typealias ReceptionRecordManagementViewModel = ReceptionRecordViewModel
