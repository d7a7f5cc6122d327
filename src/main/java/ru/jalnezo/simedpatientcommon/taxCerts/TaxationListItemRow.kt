/*
 * Row and picker pieces of the tax certificate list. A row draws the certificate through
 * TaxationItem, opens its file in the document viewer on tap, and ends with a divider. The year
 * picker must run inside an ExposedDropdownMenuBox and shares that box's expanded state through
 * the MutableState its caller owns. A picked year goes to TaxationListViewModel.
 */
package ru.jalnezo.simedpatientcommon.taxCerts

import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.TaxCertificate
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.DocumentViewModel

/**
 * One certificate of the list (TaxationItem): a ready file opens in the document viewer for the
 * active patient.
 */
@Composable
fun TaxationListItem(
    item: TaxCertificate,
    documentViewModel: DocumentViewModel,
    navigateToDocViewer: () -> Unit,
    userState: State<UserDataModel?>,
) {
    TaxationItem(item) {
        // Only a certificate with a file reacts to the tap. The document is handed to the model
        // before navigating, and a null file leaves both steps undone.
        it.file?.let { file ->
            documentViewModel.openDocument(file, false)
            navigateToDocViewer()
        }
    }
    // A divider is drawn under every row, the last one included.
    HorizontalDivider(color = colorResource(id = R.color.colorLine))
}

/**
 * The year picker of the certificates list: the chosen year in a read-only field, the available
 * years in its menu.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExposedDropdownMenuBoxScope.YearDropdownContent(
    year: State<Int>,
    expanded: MutableState<Boolean>,
    availableYears: State<List<Int>>,
    viewModel: TaxationListViewModel,
) {
    // The field is read-only with a no-op onValueChange, so the year changes only through the
    // menu; the PrimaryNotEditable anchor makes a tap on the field toggle the menu.
    OutlinedTextField(
        value = year.value.toString(),
        onValueChange = {},
        readOnly = true,
        label = ComposableSingletonsTaxationListPageKt.periodLabel,
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value) },
        modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable)
    )
    ExposedDropdownMenu(
        expanded = expanded.value,
        onDismissRequest = { expanded.value = false }
    ) {
        // Years are listed in the order the state supplies them. A pick sets the year on the model
        // and then closes the menu.
        availableYears.value.forEach { availableYear ->
            DropdownMenuItem(
                text = { Text(availableYear.toString()) },
                onClick = {
                    viewModel.setYear(availableYear)
                    expanded.value = false
                }
            )
        }
    }
}
