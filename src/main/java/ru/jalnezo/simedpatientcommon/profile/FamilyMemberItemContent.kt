/*
 * Renders one row of a lazy list of family members, taking the item scope, the row index, a
 * Composer and change flags. It looks up the model at the index and reads the main user through
 * profilePageMainUser. It emits a FamilyMemberItem and a Divider only when the row's PatientId
 * differs from the main user's, so the main user's own entry shows nothing. Clicks go through
 * ProfileItemClickAction.
 */
package ru.jalnezo.simedpatientcommon.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.ui.Divider

class FamilyMemberItemContent(
    private val items: List<UserDataModel>,
    private val mainUser: State<UserDataModel?>,
    private val navigateToProfileInfo: (Int) -> Unit,
    private val onShowClinicConfirmationDialog: (Int) -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        // Starts from the caller's flags and gains extra bits for the scope and index whenever the
        // caller left them unreported.
        var dirty = changed
        sourceInformation(composer, "C148@6730L22:LazyDsl.kt#428nma")
        if (changed and 0xe == 0) {
            dirty = dirty or if (composer.changed(scope)) 0x4 else 0x2
        }
        if (changed and 0x70 == 0) {
            dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
        }
        // Skip when the change flags report neither the scope nor the index as changed
        if (dirty and 0x2db == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // Trace start and end are both guarded by the same check, so they stay paired.
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:148)"
                )
            }
            // The index must be within items, or the list lookup throws.
            val model = items[index]
            // The main user must be non-null whenever a row composes; a null value throws
            // NullPointerException here.
            val mainUserModel = profilePageMainUser(mainUser)!!
            // Example: main user PatientId 5 and items with ids 5 and 7 give a visible row only
            // for 7, while index 0 emits nothing.
            if (model.PatientId != mainUserModel.PatientId) {
                FamilyMemberItem(
                    userModel = model,
                    action = ProfileItemClickAction(
                        model = model,
                        navigateToProfileInfo =  navigateToProfileInfo,
                        onShowClinicConfirmationDialog = onShowClinicConfirmationDialog
                    ),
                    composer,
                    8
                )
                Divider(null, composer, 0, 1)
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
