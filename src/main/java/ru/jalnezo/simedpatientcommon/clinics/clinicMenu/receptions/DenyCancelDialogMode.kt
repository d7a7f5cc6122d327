/*
 * Picks which of two refusal reasons the cancel dialog shows; the constants carry no data.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions

/**
 * Why a record cannot be cancelled in the app: too little time is left before it (Time), or the
 * worker's records are cancelled only through the clinic (Worker).
 */
enum class DenyCancelDialogMode {
    Time,
    Worker,
}
