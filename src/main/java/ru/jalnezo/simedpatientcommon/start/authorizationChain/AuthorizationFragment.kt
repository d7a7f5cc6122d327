/*
 * Shows the new-profile step of an authorization chain. onAttach loads the stored account name
 * into a ConfirmationViewModel as a confirmed phone and copies it into phone. onCreateView then
 * shows an AddProfile form prefilled with that phone. When the form returns a user, the user is
 * saved to the database, made the main user, and the step reports success under TAG. onAttach must
 * run before onCreateView, because it sets manager and phone.
 */
package ru.jalnezo.simedpatientcommon.start.authorizationChain

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import ru.jalnezo.simedpatientcommon.authorization.accountManager.AuthPreferences
import ru.jalnezo.simedpatientcommon.confirmationPhone.ConfirmationViewModel
import ru.jalnezo.simedpatientcommon.core.businessLogic.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.businessLogic.chain.IChainManager
import ru.jalnezo.simedpatientcommon.profile.newProfile.AddProfile
import ru.jalnezo.simedpatientcommon.ui.Page

class AuthorizationFragment : Fragment(), IChainManager.IChainElement {
    /**
     * Null when the host Context does not implement IChainManager; the completion callbacks then
     * do nothing.
     */
    private var mChainManager: IChainManager? = null

    /**
     * Sent as the tag with the success report, so the chain host can tell which step finished.
     */
    val TAG = "NewProfileFragment"

    lateinit var manager: ApplicationDataManager

    /**
     * Stays null unless the view model is initialized and holds a non-blank phone.
     */
    var phone: String? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return ComposeView(requireContext()).apply {
            setContent {
                Page{
                    AddProfile({

                        // The user is saved and made the main user before success is reported, so
                        // the next step already sees the new user.
                        manager.userManager.AddToDB(it)
                        manager.userManager.mainUser = it
                        successfulCompletion(TAG, null)
                    }, false, phone)
                }
            }
        }
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is IChainManager) {
            mChainManager = context as IChainManager?
        }
        manager = ApplicationDataManager.getInstance(context)
        // ViewModelProvider(this) scopes the view model to this fragment.
        phoneViewModel = ViewModelProvider(this).get(ConfirmationViewModel::class.java)
        val pref = AuthPreferences(context)
        phoneViewModel.setPhoneValue(pref.accountName)
        phoneViewModel.setIsPhoneConfirmed(true)
        // An empty or blank account name leaves phone null, so the form opens with no phone filled
        // in.
        if (phoneViewModel.IsInitialized)
            if (!phoneViewModel.phone.value.isNullOrBlank()) {
                phone = phoneViewModel.phone.value
            }
    }

    private lateinit var phoneViewModel: ConfirmationViewModel

    /**
     * Success is always forwarded with null args.
     */
    override fun successfulCompletion(tag: String, args: java.util.HashMap<String, String>?) {
        if (mChainManager != null)
            mChainManager!!.onSuccessfulCompletion(tag, args)
    }

    override fun failedCompleteon(tag: String, message: String) {
        if (mChainManager != null)
            mChainManager!!.onFailedCompleteon(tag, message)
    }
}
