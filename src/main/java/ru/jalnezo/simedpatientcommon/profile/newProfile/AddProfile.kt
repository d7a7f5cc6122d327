/*
 * Builds the screen for adding a profile: a scrolling column with a logo, the new-profile form
 * and, when a privacy URL resource is set, a tappable link that opens it. A PersonalAgreementModel
 * view model supplies agreement text and errors to the form as Compose state. The UserDataModel
 * the form submits goes straight to onSubmit.
 */
package ru.jalnezo.simedpatientcommon.profile.newProfile

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.PersonalAgreementModel
import ru.jalnezo.simedpatientcommon.ui.ClickableText

@Composable
fun AddProfile(onSubmit: (model: UserDataModel) -> Unit, familyMemberMode: Boolean = true, phone: String? = null) {
    val context = LocalContext.current
    // viewModel() returns the instance scoped to the current ViewModelStoreOwner, so agreement
    // text survives recomposition and configuration changes.
    val profilePolicyModel: PersonalAgreementModel = viewModel()
    // Collecting text and error as state makes this screen recompose whenever the model publishes
    // a new value.
    val profileData = profilePolicyModel.text.collectAsState()
    val error = profilePolicyModel.error.collectAsState()
    // This is read in composable scope because the onClick lambda below runs outside composition
    // and cannot call stringResource.
    val privacyUrl = stringResource(R.string.bottomPrivatePolitic)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(
                rememberScrollState()
            ),
    ) {
        // A null content description marks the logo as decorative, so accessibility services skip
        // it.
        Image(painterResource(R.drawable.logo),
            null,
            Modifier
                .width(300.dp)
                .align(Alignment.CenterHorizontally),
            contentScale = ContentScale.FillWidth
        )
        // The form asks the model for agreement text through onRequestPersonalAgreement. Results
        // return as personalAgreement and personalAgreementError on recomposition.
        AddNewProfileForm(
            phone = phone,
            familyMemberMode = familyMemberMode,
            onSubmit = onSubmit,
            onRequestPersonalAgreement = { profilePolicyModel.requestPersonalAgreement(it) },
            personalAgreement = profileData.value,
            personalAgreementError = error.value
        )
        // When the resource string is empty, neither the spacer nor the link is shown.
        if (privacyUrl.isNotEmpty()) {
            Spacer(Modifier.weight(1f))
            ClickableText(
                text = stringResource(R.string.user_privacy_policy_url_text),
                modifier = Modifier
                    .padding(8.dp)
                    .align(Alignment.CenterHorizontally),
                onClick = {
                    try {
                        val policyURI = Uri.parse("$privacyUrl")
                        val intent = Intent(Intent.ACTION_VIEW, policyURI)
                        // If no installed app handles the URI, startActivity throws, and the catch
                        // below makes the tap do nothing.
                        context.startActivity(intent)
                    } catch (_: Exception) {
                        // ignore
                    }
                }
            )
        }
    }
}
