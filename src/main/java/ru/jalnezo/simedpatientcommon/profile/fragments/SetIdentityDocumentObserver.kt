package ru.jalnezo.simedpatientcommon.profile.fragments

import android.content.Context
import android.widget.Toast

import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.IFragmentChangingObserver
import ru.jalnezo.simedpatientcommon.core.basicComponents.BaseFragment
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.models.IdentityDocumentViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel

abstract class SetIdentityDocumentObserver:BaseFragment() {
    protected lateinit var mListener : IFragmentChangingObserver
    protected lateinit var userModel: UserDataViewModel
    protected lateinit var identityDocModel: IdentityDocumentViewModel

    private var isContractSigned: Boolean? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Both models are scoped to the activity, so they are shared with the identity document
        // screen and other fragments.
        userModel =  ViewModelProvider(requireActivity()).get(UserDataViewModel::class.java)
        identityDocModel =  ViewModelProvider(requireActivity()).get(IdentityDocumentViewModel::class.java)

        // Throws ClassCastException if the host activity does not implement
        // IFragmentChangingObserver.
        mListener = context as IFragmentChangingObserver
    }


    /* Functionality :
     * - If the contract is already signed or signing is disabled: proceed.
     * - If both the active user and the main user are minors: a legal person is required.
     * - If the active user is adult: prompt identity doc dialog for the active user.
     * - If the active user is minor: prompt identity doc dialog for the minor,
     *           then for the legal person, and proceed when both are set.
     * */


    protected fun onRequestSigning(){
        //if the contract is already signed or signing is disabled then proceed

        if(userModel.activeUserIsContractSigned.value == true || !userModel.isContractSigningEnabled){
            onIdentityDocumentsReady()
            return
        }

        //If signing is enabled and can't sign directly then legal person is required

        if(userModel.activeUserIsContractSigned.value == false && userModel.isContractSigningEnabled &&
            userModel.activeUser.value!!.age < userModel.legalAge &&
            userModel.mainUser.value!!.age  < userModel.legalAge){

            // Neither user is of legal age, so no legal person can sign. The flow stops here
            // without calling onIdentityDocumentsReady.
            Toast.makeText(requireContext(), resources.getString(R.string.sign_contract_need_legal_person), Toast.LENGTH_LONG).show()
            return
        }

        // Throws if activeUser has no value yet.
        if(userModel.activeUser.value!!.age < userModel.legalAge){
            //Active is minor

            if(userModel.activeUserIdentityDocumentStatus.value != ActionStatus.Success){
                //Minor id doc dialog
                showSetIdentityDocDialog(false){
                    // The listener is registered before navigating so the edit screen's result
                    // reaches this flow. Any status other than Success leaves the edit screen
                    // open.
                    identityDocModel.setIdentityDocumentResultListener {
                        if(it == ActionStatus.Success){
                            popIdentityDocFragment()
                            // Re-runs the whole check after the minor's document is set. The
                            // minor's status then reads Success, so the flow moves on to the legal
                            // person step.
                            onRequestSigning()
                        }
                    }
                    navigateToEditIdentityDoc(userModel.activeUser.value!!.PatientId)

                }
            }else {
                //Minor id doc has no issues with it

                if (userModel.getMainUserIdentityDocStatus() != ActionStatus.Success) {
                    //Legal person not set


                    //Legal person dialog
                    showSetIdentityDocDialog(true){
                        identityDocModel.setIdentityDocumentResultListener {
                            if(it == ActionStatus.Success)
                                _onIdentityDocumentsReady()
                        }
                        navigateToEditIdentityDoc(userModel.mainUser.value!!.PatientId)
                    }

                    
                } else {
                    //Legal person is ready
                    onIdentityDocumentsReady()
                }
            }
        }else{
            //Active is adult

            if(userModel.activeUserIdentityDocumentStatus.value != ActionStatus.Success){
                //Active user id doc dialog
                showSetIdentityDocDialog(false){
                    identityDocModel.setIdentityDocumentResultListener {
                        if(it == ActionStatus.Success){
                            _onIdentityDocumentsReady()
                        }
                    }
                    navigateToEditIdentityDoc(userModel.activeUser.value!!.PatientId)

                }
            }else {
                onIdentityDocumentsReady()
            }
        }
    }

    /**
     * Closes the edit screen before subclasses react to readiness.
     */
    protected fun _onIdentityDocumentsReady(){
        popIdentityDocFragment()
        onIdentityDocumentsReady()
    }

    protected fun popIdentityDocFragment(){
        // The name must match the tag given to ChangeFragment in navigateToEditIdentityDoc.
        // Inclusive pop also removes that entry itself.
        requireActivity().supportFragmentManager.popBackStack("IdentityDocument", FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }


    protected abstract fun onIdentityDocumentsReady()

    /**
     * Does nothing by default, so declining the dialog only dismisses it.
     */
    protected open fun onIdentityDocumentsDeclined(){
    }

    private fun navigateToEditIdentityDoc(userId: Int){
        identityDocModel.setCurrentUser(userId)
        mListener.ChangeFragment(IdentityDocumentFragment(), "IdentityDocument", true)
    }


    private fun showSetIdentityDocDialog(legal: Boolean, onAccept:() -> Unit){
        val fragment = SetIdentityDocumentDialogFragment(legal, onAccept, {onIdentityDocumentsDeclined()})
        // showNow commits at once, so the dialog is attached when this returns.
        fragment.showNow(parentFragmentManager, fragment.TAG)
    }


}
