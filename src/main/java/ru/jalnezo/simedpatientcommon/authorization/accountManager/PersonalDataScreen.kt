/*
 * Connects the AddProfile form to the user manager and the registration navigation. On submit the
 * profile is stored, made the main user, its id is reported, PIN creation opens and the flow moves
 * to the clinic waiting step.
 */
package ru.jalnezo.simedpatientcommon.authorization.accountManager

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import ru.jalnezo.simedpatientcommon.core.businessLogic.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.profile.newProfile.AddProfile

/**
 * The "personal_data" step of RegistrationSequence: the main patient's profile with the account
 * phone. The saved profile becomes the main user, its id goes back to the sequence, PIN creation
 * is opened and the clinic authorization step follows (this step leaves the back stack).
 */
@Composable
fun personalDataScreen(
    phone: String,
    activity: Activity,
    controller: NavHostController,
    openPinCreation: () -> Unit,
    onPatientId: (Int) -> Unit
) {
    // familyMemberMode false marks this as the account owner's profile; an empty phone is passed
    // as null, so the form gets no phone at all rather than an empty one.
    AddProfile(
        onSubmit = { model ->
            val userManager = ApplicationDataManager.getInstance(activity).userManager
            // The stored copy carries the id the database gave the patient.
            val user = userManager.AddToDB(model) ?: model
            userManager.setMainUser(user)
            onPatientId(user.PatientId)
            openPinCreation()
            controller.navigate("waiting_auth") {
                // Popping personal_data inclusively means Back from waiting_auth cannot reopen
                // this form and submit the profile a second time.
                popUpTo("personal_data") { inclusive = true }
            }
        },
        familyMemberMode = false,
        phone = phone.ifEmpty { null }
    )
}
