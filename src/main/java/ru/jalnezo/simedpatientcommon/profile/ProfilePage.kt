/*
 * Builds the main profile screen from two activity-scoped view models. UserDataViewModel supplies
 * the main user, the family list and whether the identity-document banner is hidden.
 * PhoneConfirmationModel supplies the seconds left before another code may be requested. Deleting
 * the profile passes through three local flags in turn: the button opens
 * DeleteProfileConfirmDialog, accepting it opens PhoneConfirmDialog, and that dialog's success
 * calls onProfileDeleted. The private items below draw the main user row, the family rows and the
 * delete dialog, and UserAvatar draws initials in a circle.
 */
package ru.jalnezo.simedpatientcommon.profile

import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.confirmationPhone.PhoneConfirmDialog
import ru.jalnezo.simedpatientcommon.confirmationPhone.PhoneConfirmDialogMode
import ru.jalnezo.simedpatientcommon.core.constants.FamilyRole
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.PhoneConfirmationModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.profile.dialogs.SelectUserDialog
import ru.jalnezo.simedpatientcommon.ui.ClickableText
import ru.jalnezo.simedpatientcommon.ui.Divider
import ru.jalnezo.simedpatientcommon.ui.Header
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.ui.SecondaryBoldText
import ru.jalnezo.simedpatientcommon.ui.SecondaryText
import ru.jalnezo.simedpatientcommon.ui.TextH1
import ru.jalnezo.simedpatientcommon.ui.TextH3
import ru.jalnezo.simedpatientcommon.ui.TextH4
import androidx.compose.foundation.layout.RowScope

private val yesButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "ДА")
}

private val noButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "НЕТ")
}

/**
 * Title slot for DeleteProfileConfirmDialog.
 */
private val deleteProfileDialogTitle: @Composable () -> Unit = {
    TextH3("Удаление профиля")
}

/**
 * A 36 dp primary-coloured exit glyph for the logout button in the header.
 */
private val logoutIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_baseline_exit_to_app_24),
        contentDescription = null,
        modifier = Modifier.size(36.dp),
        tint = colorResource(R.color.colorPrimary)
    )
}

private val whiteAddIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_baseline_add_24),
        contentDescription = null,
        tint = colorResource(id = R.color.colorWhite)
    )
}

/**
 * Страница с профилем
 */
@Composable
fun ProfilePage(navigateToProfileInfo: (patientId: Int) -> Unit,
                navigateToAddProfile: () -> Unit,
                navigateToEditIdentityDoc: () -> Unit,
                onLogout: () -> Unit,
                onProfileDeleted: () -> Unit,
                onShowClinicConfirmationDialog: (Int) -> Unit,
                onShowPrivacyPolicy: (url: String) -> Unit) {

    // The cast throws ClassCastException when the context is not a ComponentActivity. With the
    // activity as store owner, UserDataViewModel here is the same instance as ProfileFragment's
    // userModel.
    val activity = LocalContext.current as ComponentActivity
    val userModel= viewModel<UserDataViewModel>(viewModelStoreOwner=activity)
    val phoneConfirmationModel=viewModel<PhoneConfirmationModel>(viewModelStoreOwner=activity)


    val mainUser=userModel.mainUser.collectAsState()
    val users=userModel.users.collectAsState()
    val isIdentityDocBannerHidden=userModel.isIdentityDocBannerHidden.collectAsState()
    val requestTs=phoneConfirmationModel.requestBlockedSecs.collectAsState()
    // Zero or less means a code can be requested again. With 30 seconds left, the delete button is
    // disabled and the countdown line reads 30.
    val isRequestAvailable=requestTs.value<=0

    // Each pair is the current value and its setter. remember keeps them only while this
    // composable stays in composition.
    val (showSelectMainUserDialog, setShowSelectMainUserDialog)= remember{ mutableStateOf(false) }
    val (showDeleteProfileConfirmDialog, setShowDeleteProfileConfirmDialog)= remember{ mutableStateOf(false) }
    val (showDeleteProfileDialog, setShowDeleteProfileDialog)= remember{ mutableStateOf(false) }
    val keyboardController=LocalSoftwareKeyboardController.current //скрытие клавиатуры

    // Dismissing clears the flag. Adding a profile from this dialog uses the same
    // navigateToAddProfile callback as the plus button.
    if(showSelectMainUserDialog){
        SelectUserDialog(true,
            true,
            navigateToAddProfile=navigateToAddProfile,
            onDismiss={setShowSelectMainUserDialog(false)},
            onShowClinicConfirmationDialog=onShowClinicConfirmationDialog)
    }

    //Подтверждение удаления профиля
    if(showDeleteProfileConfirmDialog){
        // Accepting opens the phone dialog and closes this one in the same callback, so only the
        // phone dialog remains on the next recomposition. The flag can only be set from the branch
        // where mainUser is non-null, and the !! throws if mainUser turns null while the flag is
        // set.
        DeleteProfileConfirmDialog(
            onDismissRequest={setShowDeleteProfileConfirmDialog(false)},
            onAccept={
                setShowDeleteProfileDialog(true)
                setShowDeleteProfileConfirmDialog(false)
            },
            smsMode = phoneConfirmationModel.isSMSMode(),
            phone = mainUser.value!!.Phone
        )
    }

    //удаление профиля
    if(showDeleteProfileDialog){
        // Success closes the dialog before calling onProfileDeleted; in ProfileFragment that
        // callback is logOut.
        PhoneConfirmDialog(
            onDismiss={setShowDeleteProfileDialog(false)},
            onSuccess={
                setShowDeleteProfileDialog(false)
                onProfileDeleted()
            },
            mode = PhoneConfirmDialogMode.DeleteUser
        )
    }

    // Runs at first composition and on every change of the phone dialog flag. While the dialog is
    // shown it returns at once; otherwise it waits 100 ms and then hides the keyboard. A new key
    // cancels a wait still pending.
    LaunchedEffect(showDeleteProfileDialog){
        if(showDeleteProfileDialog)
            return@LaunchedEffect
        //скрываем с дилогов, для аи она и внутри диалога не сработает
        delay(100)
        keyboardController?.hide()
    }

    Column(verticalArrangement= Arrangement.Top,
        horizontalAlignment= Alignment.Start)
    {
        Header{
            TextH1(stringResource(R.string.profile))

            //кнопка разлогинивания, если пользователь прошел проверку. иначе нет смысла разлогиниваться
            IconButton(
                onClick=onLogout,
                modifier= Modifier
                    .padding(top = 7.dp),
                enabled=mainUser.value!=null,
                content=logoutIcon
            )
        }

        Spacer(Modifier.height(7.dp))

        // Everything below needs a main user. Without one, only the centred no_user_data text is
        // shown.
        if(mainUser.value!=null)
            Column(verticalArrangement= Arrangement.spacedBy(7.dp)){

                //баннер для ввода идентификационных данных
                AnimatedVisibility(visible=!isIdentityDocBannerHidden.value) {
                    // The close action comes from HideIdentityDocBannerAction(userModel). The
                    // update button opens the identity document route through
                    // navigateToEditIdentityDoc.
                    IdentityDocumentBanner(
                        onClose = HideIdentityDocBannerAction(userModel),
                        onUpdate = navigateToEditIdentityDoc
                    )
                }

                // Tapping the row opens the main user's profile info; the avatar callback is meant
                // to open the user selection dialog.
                MainUserItem(
                    mainUser.value!!,
                    onClick={navigateToProfileInfo(mainUser.value!!.PatientId)},
                    onAvatarClick={setShowSelectMainUserDialog(true)}
                )
                Divider()
                Row(modifier=Modifier
                    .fillMaxWidth(),
                    horizontalArrangement= Arrangement.SpaceBetween,
                    verticalAlignment=Alignment.CenterVertically)
                {
                    TextH3(stringResource(R.string.my_family))
                    // The round plus button opens the add-profile route, the same callback the
                    // selection dialog uses.
                    IconButton(
                        onClick=navigateToAddProfile,
                        modifier= Modifier
                            .background(colorResource(R.color.colorPrimary), RoundedCornerShape(50))
                            .size(26.dp, 26.dp)
                    ){
                        Icon(
                            imageVector=Icons.Default.Add,
                            contentDescription = "add family person",
                            tint=colorResource(R.color.colorWhite),
                            modifier= Modifier
                                .scale(0.7f)
                        )
                    }
                }
                // A list of one counts as an empty family, because the main user is part of users
                // and the list below skips that id. With three users, two family rows appear.
                if(users.value.size<=1)
                    SecondaryText(
                        stringResource(R.string.user_family_empty),
                        Modifier
                            .padding(top = 7.dp)
                            .align(Alignment.CenterHorizontally)
                            .weight(1f))
                else
                    LazyColumn(Modifier
                        .weight(1f)
                        .padding(top = 11.dp))
                    {
                        items(users.value){ user->
                            //основной пользователь выводится отдельно
                            if(user.PatientId!=mainUser.value?.PatientId)
                                FamilyMemberItem(user){
                                    // An authorized member opens profile info. A member not yet
                                    // authorized opens the clinic confirmation sheet for that
                                    // PatientId instead.
                                    if(user.IsAuthorized)
                                        navigateToProfileInfo(user.PatientId)
                                    else
                                        onShowClinicConfirmationDialog(user.PatientId)
                                }
                        }
                    }


                // Shown only during the cooldown; the button below becomes enabled only when the
                // cooldown ends.
                if(!isRequestAvailable)
                    SecondaryText("Запрос следующего кода возможен через ${requestTs.value} сек.", Modifier.fillMaxWidth(), textAlign=TextAlign.Center)
                PrimaryButton(
                    stringResource(R.string.delete_profile),
                    Modifier.align(Alignment.CenterHorizontally),
                    enabled=isRequestAvailable,
                    onClick={setShowDeleteProfileConfirmDialog(true)}
                    )

                //ссылка на политику конфиденциальности
                val privacyPolicyUrl=stringResource(R.string.bottomPrivatePolitic)
                // The link appears only when the bottomPrivatePolitic resource is non-empty, and
                // that value goes unchanged to onShowPrivacyPolicy.
                if(privacyPolicyUrl.isNotEmpty()){
                    val urlText=stringResource(R.string.user_privacy_policy_url_text)
                    ClickableText(text=urlText,
                        modifier=Modifier
                            .padding(8.dp)
                            .align(Alignment.CenterHorizontally),
                        onClick={
                            onShowPrivacyPolicy(privacyPolicyUrl)
                        }
                        )

                }

            } else{
                PrimaryText(stringResource(R.string.no_user_data),
                    Modifier
                        .fillMaxSize()
                        .wrapContentHeight(),
                    textAlign=TextAlign.Center)
            }
    }
}

/**
 * Draws the main user's FIO, birthdate and phone on the left and the avatar on the right; tapping
 * anywhere on the row calls onClick.
 */
@Composable
private fun MainUserItem(mainUser: UserDataModel, /** открыть анкету пользователя*/
                 onClick:()->Unit={},
                 /** открыть диалог выбора пользователя*/
                 onAvatarClick:()->Unit ={}
                 ){
    Row(modifier=Modifier.fillMaxWidth()
        .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top)
    {
        Column(verticalArrangement = Arrangement.spacedBy(7.dp)){
            TextH4("${mainUser.FIO()}")

            Row(horizontalArrangement= Arrangement.spacedBy(7.dp), verticalAlignment=Alignment.Top){

                Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                    SecondaryText(mainUser.birthdateText()) //дата рождения

                    mainUser.Phone?.let {
                        if(it.isNotEmpty())
                            SecondaryText(stringResource(R.string.comm_phone))
                    }
                }
                Column(verticalArrangement = Arrangement.spacedBy(7.dp)){
                    // An empty first line in the value column puts the phone beside its label,
                    // which is the second line of the left column.
                    SecondaryText("")
                    mainUser.Phone?.let {
                        if(it.isNotEmpty()){
                            // Adds +7 unless the stored phone already starts with it: "1234567890"
                            // is shown as "+71234567890", and "+71234567890" is shown as is. A
                            // null or empty phone shows neither the label nor a number.
                            val phone=if(it.startsWith("+7")) it else ("+7${it}")
                            SecondaryBoldText(phone)

                        }
                    }
                }
            }
        }
        /**аватар*/
        Column(modifier= Modifier.height(IntrinsicSize.Max),
            verticalArrangement= Arrangement.SpaceBetween, horizontalAlignment=Alignment.End)
        {
            // UserAvatar gets enabled = false, so it is drawn in colorDisabled.
            UserAvatar(mainUser, onAvatarClick, false)
        }
    }
}

/**
 * Draws one family member: the FIO, with an error mark when IsAuthorized is false, then the role
 * text and the birthdate. Tapping the whole column calls onClick.
 */
@Composable
internal fun FamilyMemberItem(model: UserDataModel, onClick: ()-> Unit){
    Column(
        modifier=Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.default_control_padding)),
        horizontalAlignment=Alignment.Start)
    {
        Row(modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top){

            TextH4("${model.FIO()}", Modifier
                .weight(0.9f))

            //если анкета еще не проверена системой - выводим значок
            if(!model.IsAuthorized)
                Image(painter= painterResource(R.drawable.ic_baseline_error_outline_24),
                    contentDescription =null ,
                    modifier=Modifier
                        .padding(top = 1.dp)
                        .width(16.dp)
                )
        }
        Row(modifier=Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top){
            // A null Role is read as FamilyRole.Other's type, and an id that fromInt does not map
            // falls back to Other's text, so every member shows some role.
            SecondaryText( FamilyRole.fromInt(model.Role?: FamilyRole.Other.type)?.text?: FamilyRole.Other.text ) //степень родства
            SecondaryText(model.birthdateText()) //дата рождения
        }
    }
}

/**Диалог удаления профиля: подтверждение через cms или звонок*/
@Composable
private fun DeleteProfileConfirmDialog(onDismissRequest:()->Unit, onAccept: ()->Unit, smsMode:Boolean, phone:String){

    // Built once per dialog, because remember has no keys: smsMode and phone are read when the
    // dialog first appears. smsMode chooses between the SMS text and the incoming-call text.
    // {phone} is replaced by a space, "+7" and the phone as given.
    val text=remember{
        mutableStateOf(
            (if(smsMode) "Для подтверждения удаления профиля на телефон {phone} будет отправлен СМС код.\nПосле удаления профиля работа в приложении на всех ваших устройствах будет невозможна. Потребуется снова пройти процедуру регистрации. \nВы уверены, что хотите удалить профиль?"
                else "Для подтверждения удаления профиля на телефон {phone} поступит входящий вызов, в котором Вам будет сообщен проверочный код.\nПосле удаления профиля работа в приложении на всех ваших устройствах будет невозможна. Потребуется снова пройти процедуру регистрации.\nВы уверены, что хотите удалить профиль?").replace("{phone}", " +7"+phone))
    }

    // Yes calls onAccept; No and a tap outside both call onDismissRequest.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton={
            TextButton(onAccept,
                colors= ButtonDefaults
                    .textButtonColors(contentColor = colorResource(R.color.colorPrimary)))
            {
                Text(stringResource(R.string.yes))
            }
        },
        dismissButton={
            TextButton(onDismissRequest,
                colors= ButtonDefaults
                    .textButtonColors(contentColor = colorResource(R.color.colorPrimary)))
            {
                Text(stringResource(R.string.no))
            }
        },
        title=deleteProfileDialogTitle,
        text={
            PrimaryText(text.value)
                 },
        containerColor=Color.White

        )
}

/**Аватар пользователя с инициалами*/
@Composable
fun UserAvatar(user: UserDataModel, onClick: (() -> Unit)? = null, enabled: Boolean = true){
    // Clickable only when onClick is given and enabled is true; enabled also picks colorPrimary
    // over colorDisabled.
    Card(
        modifier = Modifier
            .size(44.dp)
            .then(if(onClick!=null && enabled) Modifier.clickable(onClick = onClick) else Modifier),
        shape = RoundedCornerShape(50),
        colors = CardDefaults.cardColors(
            contentColor = colorResource(R.color.colorWhite),
            containerColor = colorResource(if(enabled) R.color.colorPrimary else R.color.colorDisabled)
        )
    ){
        // The initials are the upper-cased first letters of Name and Surname, so "ivan" and
        // "orlov" give "IO". first() throws NoSuchElementException when Name or Surname is empty.
        Text("${user.Name.first().uppercaseChar()}${user.Surname.first().uppercaseChar()}",
            modifier = Modifier
                .fillMaxSize()
                .wrapContentHeight(),
            textAlign = TextAlign.Center)
    }
}
