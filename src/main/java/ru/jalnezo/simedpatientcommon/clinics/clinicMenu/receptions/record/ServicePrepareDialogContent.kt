/*
 * Lays out a dialog body telling the user how to prepare for one or more services. It shows a
 * heading, a scrollable list of preparation texts and an acknowledgement button aligned to the
 * end. The button is enabled only while ready holds true, and pressing it calls onAccept.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel
import ru.jalnezo.simedpatientcommon.ui.TextH3

@Composable
private fun ColumnScope.ServicePrepareDialogContent(services: List<ServiceModel>, onAccept: () -> Unit, ready: MutableState<Boolean>)
{
    Column(
        Modifier
            .padding(15.dp, 15.dp, 15.dp, 7.5.dp),
        verticalArrangement = Arrangement.spacedBy(dimensionResource(id = R.dimen.default_padding)),
        horizontalAlignment = Alignment.Start
    )
    {
        // With exactly one service the heading names it; any other count, including an empty list,
        // gets the generic plural heading.
        if (services.size == 1)
            TextH3(text = "К процедуре ${services[0].name} необходимо будет подготовиться")
        else
            TextH3(text = "К процедурам необходимо будет подготовиться")
        // A weight of 0.9 without fill lets the list shrink to its content yet take no more than
        // its share of space, which keeps the button below it on screen when the texts are long.
        LazyColumn(Modifier.weight(0.9f, false), verticalArrangement = Arrangement.spacedBy(15.dp))
        {
            items(services) { serviceModel ->
                if (services.size > 1)
                {
                    Text(serviceModel.name, fontWeight = FontWeight.Bold)
                    Spacer(modifier = Modifier.height(5.dp))
                }
                Text(serviceModel.message_to_prepare)
            }
        }
        TextButton(onClick = onAccept, modifier = Modifier.align(Alignment.End), enabled = ready.value, colors = ButtonDefaults.textButtonColors(contentColor = colorResource(id = R.color.colorPrimary)))
        {
            Text("Понятно")
        }
    }
}
