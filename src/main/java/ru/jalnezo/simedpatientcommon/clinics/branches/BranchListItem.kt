/*
 * Draws one row of the branch list and the record button of the branch screens in Compose, with a
 * helper that tidies server text before display. Every field of a row goes through formatField.
 * Address and hours are skipped when null or blank, while the name line is always drawn and is
 * empty if the name is null.
 */
package ru.jalnezo.simedpatientcommon.clinics.branches

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.BranchDataModel
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton

/**
 * Server text of a branch field for display: null becomes an empty string, the literal "\n" that
 * some fields carry becomes a line break, and surrounding blanks are dropped.
 */
fun formatField(value: String?): String =
    value?.replace("\\n", "\n")?.trim() ?: ""

/**
 * One row of the branch list: name, address and working hours. A tap passes the branch on.
 */
@Composable
fun BranchListItem(branch: BranchDataModel, onClick: (BranchDataModel) -> Unit) {
    // clickable comes before padding, so the whole padded row reacts to a tap, not only the area
    // of its texts.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .clickable { onClick(branch) }
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text column all width left after the 24 dp arrow, so long names and
        // addresses wrap instead of pushing the arrow off the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(text = formatField(branch.name), fontSize = 17.sp, fontWeight = FontWeight.Bold)
            // The blank check runs on the raw value, and formatField is applied only for display.
            if (!branch.address.isNullOrBlank()) {
                Text(text = formatField(branch.address), fontSize = 14.sp)
            }
            if (!branch.working_period.isNullOrBlank()) {
                Text(
                    text = formatField(branch.working_period),
                    fontSize = 13.sp,
                    color = colorResource(R.color.colorDisabled)
                )
            }
        }
        // With a null content description, accessibility services skip the arrow and read only the
        // texts of the row.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = colorResource(R.color.colorPrimary)
        )
    }
}

/**
 * The "Записаться на прием" button of the branch screens.
 */
@Composable
fun DoRecordButton(onDoRecord: () -> Unit) {
    // The button fills the width minus 20 dp on each side, with 15 dp above and below it.
    PrimaryButton(
        text = "Записаться на прием",
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 15.dp),
        onClick = onDoRecord
    )
}
