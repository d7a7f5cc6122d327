/*
 * Defines two composable lambdas as top-level values. The first stacks four mission entries
 * vertically in a top-arranged, start-aligned column. The second draws a client card from a user
 * data model using this module's clinic card image.
 */
package ru.jalnezo.garmoniya

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ru.jalnezo.simedpatientcommon.clinics.clientCard.ImageClientCardView
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.ui.ClinicAdditionalInfoItem

internal val clinicMissionsInfo: @Composable () -> Unit = {
    Column(Modifier, Arrangement.Top, Alignment.Start) {
        // Each entry gets a mipmap image id, two string resource ids and the same true flag.
        // Entries render in call order.
        ClinicAdditionalInfoItem(R.mipmap.mis1, R.string.mis1_title, R.string.mission1, true)
        ClinicAdditionalInfoItem(R.mipmap.mis2, R.string.mis2_title, R.string.mission2, true)
        ClinicAdditionalInfoItem(R.mipmap.mis3, R.string.mis3_title, R.string.mission3, true)
        ClinicAdditionalInfoItem(R.mipmap.mis4, R.string.mis4_title, R.string.mission4, true)
    }
}

internal val clinicCardImage: @Composable (UserDataModel) -> Unit = { model ->
    ImageClientCardView(model, R.mipmap.card_clinic)
}
