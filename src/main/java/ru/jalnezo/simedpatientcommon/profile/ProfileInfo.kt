/*
 * Displays one family member's profile as read-only fields, then the identity-document summary
 * and, when enabled, the contract-signing section. Parameters drive everything. Statuses decide
 * which texts, spinners and error marks appear, and every action is a callback the caller
 * supplies. The only local state is the role menu's expanded flag and the scroll position.
 * BasicUserInfo and StaticTextField produce the non-editable fields, and ControlsColumn gives them
 * shared spacing.
 */
package ru.jalnezo.simedpatientcommon.profile

import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Create
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.constants.FamilyRole
import ru.jalnezo.simedpatientcommon.core.entities.IdentityDocument
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.ui.Divider
import ru.jalnezo.simedpatientcommon.ui.Header
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.RadioButtonGroup
import ru.jalnezo.simedpatientcommon.ui.TextEdit
import ru.jalnezo.simedpatientcommon.ui.TextH1
import ru.jalnezo.simedpatientcommon.ui.TextH3
import ru.jalnezo.simedpatientcommon.ui.ToolButton
import androidx.compose.ui.res.colorResource

/**
 * Default content for ControlsColumn; it draws nothing.
 */
private val emptyControlsColumnContent: @Composable ColumnScope.() -> Unit = {
}

private val editIdentityDocIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Create,
        null,
        modifier = Modifier.size(24.dp),
        tint = colorResource(R.color.colorPrimary)
    )
}

/**
 * Stacks its content start-aligned, with default_control_padding between children.
 */
@Composable
private fun ControlsColumn(content : @Composable ColumnScope.() -> Unit = emptyControlsColumnContent){
    Column (
        verticalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.default_control_padding)),
        horizontalAlignment = Alignment.Start,
    ){
        content()
    }
}

/**
 * A TextEdit that ignores every edit and cannot take focus. A null text shows as empty, and
 * isError is passed through.
 */
@Composable
private fun StaticTextField(text : String?,
                            modifier : Modifier = Modifier,
                            singleLine : Boolean = true,
                            isError : Boolean = false){
    TextEdit(text ?: "", onValueChange = {},
        modifier = modifier.focusProperties { canFocus = false },
        singleLine = singleLine,
        enabled = true,
        isError = isError)
}

/**
 * Shows surname, name, patronymic, sex and birthdate, each as a static field under its label.
 */
@Composable
private fun BasicUserInfo(user : UserDataModel){
    ControlsColumn {
        PrimaryText(stringResource(R.string.surname))
        StaticTextField(user.Surname)
        PrimaryText(stringResource(R.string.name))
        StaticTextField(user.Name)
        PrimaryText(stringResource(R.string.patronimyc))
        StaticTextField(user.Patronymic)
        PrimaryText(stringResource(R.string.sex))
        // An empty or null Gender has no first letter and shows female. Only "м" or "m"
        // (any case) selects male; every other first letter, including unknown values, shows
        // female.
        RadioButtonGroup(listOf(R.string.sex_male, R.string.sex_female),
            selectedItem = when(user.Gender?.firstOrNull()?.lowercase()){
                "м", "m" -> R.string.sex_male
                else -> R.string.sex_female
            }
        )
        PrimaryText(stringResource(R.string.birthdate))
        StaticTextField(user.birthdateText())
    }
}

/**
 * legalAge defaults to 0, which lets any non-negative age count as adult in the contract checks
 * below.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileInfo(user : UserDataModel,
                mainUser: UserDataModel,
                identityDocument: IdentityDocument? = null,
                identityDocumentStatus : ActionStatus? = null,
                identityDocumentError : String? = null,
                isContractSigningEnabled : Boolean = false,
                isContractSigned : Boolean = false,
                contractStatus : ActionStatus? = null,
                contractError : String? = null,
                onEditIdentityDoc : () -> Unit = {},
                onRequestContract : () -> Unit = {},
                onShowContract : () -> Unit = {},
                onDeleteProfile : () -> Unit = {},
                onRoleChange : (FamilyRole) -> Unit  = {},
                legalAge : Int = 0){

    // Kept with remember, not rememberSaveable, so a configuration change closes the menu.
    val expanded = remember { mutableStateOf(false) }
    val vScroll = rememberScrollState()

    Column(modifier = Modifier
        .verticalScroll(vScroll)
        .height(IntrinsicSize.Max),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Header {
            // Compares PatientId with mainUser's. The main user's own profile gets a plain title.
            // Any other member gets a role menu, an edit button and a delete button.
            if(user.PatientId == mainUser.PatientId){
                TextH1(stringResource(R.string.profile))
            }
            else {
                ExposedDropdownMenuBox(expanded = expanded.value,
                    onExpandedChange = {expanded.value = !expanded.value},
                    modifier = Modifier.weight(0.9f)) {
                    val modifier = Modifier
                    // The shown role is derived from isKid alone, not from a stored role value.
                    val selected = when {
                        user.isKid -> stringResource(R.string.child)
                        else -> stringResource(R.string.parent)
                    }
                    //@TODO: making textfield readonly
                    TextEdit(selected, {},
                        interactionSource = MutableInteractionSource(),
                        modifier = modifier.menuAnchor())
                    {
                        expanded.value = !expanded.value
                    }
                    DropdownMenu(expanded = expanded.value,
                        onDismissRequest = {expanded.value = false}){
                        // Local helper; the menu lists only the role the member does not have.
                        // Choosing child reports FamilyRole.KIDS and anything else
                        // FamilyRole.PARENTS. For a kid the only item is parent, which reports
                        // PARENTS.
                        @Composable
                        fun DropMenuItem(role: Int){
                            DropdownMenuItem(
                                text = {Text(stringResource(role))},
                                onClick = {
                                    expanded.value = false
                                    onRoleChange(if (role == R.string.child) FamilyRole.KIDS else FamilyRole.PARENTS)
                                })
                        }
                        if(user.isKid) {
                            DropMenuItem(R.string.parent)
                        }
                        else {
                            DropMenuItem(R.string.child)
                        }
                    }
                }
                // Opens or closes the same role menu as tapping the field does.
                ToolButton(onClick = {expanded.value = !expanded.value},
                    iconVector = Icons.Default.Create,
                    modifier = Modifier.size(24.dp))
                // Deletion is left to onDeleteProfile; nothing is confirmed here.
                ToolButton(onClick = onDeleteProfile,
                    icon = painterResource(R.drawable.ic_baseline_delete_24))
            }
        }
        Spacer(Modifier.height(7.dp))
        BasicUserInfo(user)

        Divider(Modifier.padding(vertical = 7.dp))
        ControlsColumn {
            Row (modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically){
                TextH3(stringResource(R.string.user_identity_doc), Modifier.weight(0.9f))
                // The edit icon is always shown; the caller decides what editing does.
                IconButton(onClick = onEditIdentityDoc, content = editIdentityDocIcon)
            }

            Row (horizontalArrangement = Arrangement.spacedBy(7.dp)){
                // Shows the document's asString text, or the missing-document string when there is
                // no document. The field is in error state for Error and InternalError.
                StaticTextField(identityDocument?.asString() ?: stringResource(R.string.user_identity_doc_missing),
                    Modifier.weight(0.9f),
                    isError = when (identityDocumentStatus) {
                        ActionStatus.InternalError, ActionStatus.Error -> true
                        else -> false
                    },
                    singleLine = false
                )
                // Sent adds a spinner and both error statuses add an error icon beside the text.
                // Other statuses, including null, add nothing.
                when (identityDocumentStatus) {
                    ActionStatus.Sent -> LoadingIndicator()
                    ActionStatus.InternalError, ActionStatus.Error
                        -> Image(painter = painterResource(R.drawable.ic_baseline_error_outline_24),
                                 contentDescription = null,
                                 modifier = Modifier.width(16.dp))
                    else -> { }
                }
            }

            // When isContractSigningEnabled is false, the whole section is skipped, divider and
            // heading included. Otherwise isContractSigned chooses between the signed and the
            // unsigned layout.
            if(isContractSigningEnabled){
                Divider(Modifier.padding(0.dp))
                TextH3(stringResource(R.string.user_contract))

                // A signed contract shows a waiting line with a spinner while Sent, or the signed
                // text otherwise. Then comes a button that reads show after Success and load in
                // every other case, disabled while Sent.
                if(isContractSigned){
                    if(contractStatus == ActionStatus.Sent){
                        Row(modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top) {
                            PrimaryText(stringResource(R.string.sign_contract_loading))
                            LoadingIndicator()
                        }
                    }
                    else{
                        PrimaryText(stringResource(R.string.sign_contract_signed))
                    }
                    Spacer(Modifier.weight(1f))
                    PrimaryButton(stringResource(
                        if (contractStatus == ActionStatus.Success) R.string.sign_contract_show
                        else R.string.sign_contract_load),
                        Modifier.align(Alignment.CenterHorizontally),
                        enabled = (contractStatus != ActionStatus.Sent),
                        onClick = onShowContract)
                }
                else{
                    // An unsigned contract shows the waiting text for Sent. Errors show the
                    // generic error, plus contractError when it is non-null. Invalid or null show
                    // a hint chosen by age. Any other status shows no text, only the button.
                    when(contractStatus) {
                        ActionStatus.Sent ->{
                            Row(horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.Top) {
                                PrimaryText(stringResource(R.string.sign_contract_waiting), Modifier.weight(0.9f))
                                LoadingIndicator()
                            }
                        }
                        ActionStatus.InternalError, ActionStatus.Error -> {
                            PrimaryTextError(stringResource(R.string.sign_contract_error))
                            if(contractError != null){
                                PrimaryTextError(contractError)
                            }
                        }
                        ActionStatus.Invalid, null -> {
                            // Either the member or the main user must reach legalAge. With
                            // legalAge 18, a member of 10 with a main user of 35 gets
                            // user_contract_missing; when both are under 18 the need-legal-person
                            // hint is shown.
                            if (user.age >= legalAge || mainUser.age >= legalAge)
                                PrimaryTextError(stringResource(R.string.user_contract_missing))
                            else
                                PrimaryTextError(stringResource(R.string.sign_contract_need_legal_person))
                        }
                        else -> {}
                    }
                    Spacer(Modifier.weight(1f))

                    // Uses the same age rule as the hint above and is also disabled while a
                    // request is Sent. When both people are under legalAge, the button stays
                    // disabled.
                    PrimaryButton(stringResource(R.string.sign_contract_do_sign),
                        Modifier.align(Alignment.CenterHorizontally),
                        enabled = (contractStatus != ActionStatus.Sent) && (user.age >= legalAge || mainUser.age >= legalAge),
                        onClick = onRequestContract)
                }
            }
        }
    }
}
