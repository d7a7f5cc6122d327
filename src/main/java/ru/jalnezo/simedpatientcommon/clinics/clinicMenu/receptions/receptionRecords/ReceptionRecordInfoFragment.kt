/*
 * Shows one reception record as a Compose screen inside a fragment. The record comes from one of
 * two sources. With a recordId it is looked up in the activity-scoped records lists. With a null
 * id it is read from the view model's receptionRecord LiveData, which the companion's preload
 * helpers fill. A broadcast receiver reloads the lists for the shown record's organisation and
 * branch, and each new list reruns the lookup. A cancel result shows a toast and, on success,
 * reloads. UI callbacks lead to fragment methods that swap fragments through mListener or start
 * activities, so onAttach must set both lateinit fields before any of them runs.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments.EMRFragment
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments.PdfViewerFragment
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.core.IFragmentChangingObserver
import ru.jalnezo.simedpatientcommon.core.constants.ReceptionRecordType
import ru.jalnezo.simedpatientcommon.core.models.ReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.core.models.SignDocsViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserConsentViewModel
import ru.jalnezo.simedpatientcommon.custom.alertDialog.ConfirmationDialog
import ru.jalnezo.simedpatientcommon.profile.IdentityDocument
import ru.jalnezo.simedpatientcommon.profile.SetIdentityDocumentContext
import ru.jalnezo.simedpatientcommon.start.MainIntentAndListener
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.Page

/**
 * The no-argument constructor is what the system calls when it recreates the fragment; all state
 * then comes from arguments.
 */
class ReceptionRecordInfoFragment() : Fragment() {

    // Kept in the arguments, so the fragment that the system recreates reads the same record
    constructor(recordId: String?) : this() { arguments = Bundle().apply { putString("recordId", recordId) } }

    /**
     * A null value means the screen shows recordsViewModel.receptionRecord instead of searching
     * the lists.
     */
    private val recordId : String? get() = arguments?.getString("recordId") //Используется для того, чтобы достать запись

    /**
     * Set in onAttach by casting the host context, so a host that does not implement
     * IFragmentChangingObserver fails there with a ClassCastException.
     */
    private lateinit var mListener: IFragmentChangingObserver
    /**
     * Taken from the activity's store with the default key, so it is the same instance as
     * recordsViewModel inside the composition.
     */
    lateinit var mViewModel: ReceptionRecordsViewModel


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return ComposeView(requireContext()).apply {
            setContent {
                val context = LocalContext.current
                // The cast assumes the composition's context is the activity itself; the activity
                // scopes the shared view models and registers the receiver.
                val activity = context as ComponentActivity
                val navController = rememberNavController()
                // No owner is passed, so this instance comes from the composition's default owner
                // rather than the activity, unlike the three below.
                val signDocsViewModel = viewModel<SignDocsViewModel>()
                val recordViewModel = viewModel<ReceptionRecordViewModel>(activity)
                val recordsViewModel = viewModel<ReceptionRecordsViewModel>(activity)
                val userConsentViewModel = viewModel<UserConsentViewModel>(activity)
                var receptionRecord by remember{ mutableStateOf<ReceptionRecord?>(null) }
                // Stays Invalid when recordId is null, because only the id-based lookup assigns a
                // type.
                var recordType by remember { mutableStateOf(ReceptionRecordType.Invalid) }
                val curReceptionRecord by recordsViewModel.receptionRecord.observeAsState()
                val recordsViewModelData by recordsViewModel.userRecords.observeAsState()
                val isLoading by recordsViewModel.isLoading.observeAsState()
                val isCancelRequestSuccess by recordViewModel.isCancelRequestSuccess.collectAsState()

                // For example, with recordId "abc" the locally found record is shown. With null,
                // whatever the preload helper put into receptionRecord is shown.
                val curReceptionRecordVal = if(recordId == null) curReceptionRecord else receptionRecord

                // remember keeps one receiver instance across recompositions, so onDispose
                // unregisters the same object that was registered.
                val myReceiver = remember {
                    object : BroadcastReceiver() {
                        override fun onReceive(context: Context?, intent: Intent?) {
                            // Broadcasts that arrive before the lookup has resolved a record are
                            // ignored. In the null-id path receptionRecord is never set, so every
                            // broadcast is ignored.
                            if (receptionRecord == null) return

                            // Rebuilds the list state for the record's medorgId and branchId
                            // before loading. The loaded userRecords then retrigger the lookup
                            // effect below.
                            recordsViewModel.setUserRecordsViewModelState(
                                ReceptionRecordsFragment.getViewModelState(
                                    context,
                                    receptionRecord!!.medorgId,
                                    receptionRecord!!.branchId
                                )
                            )
                            recordsViewModel.startRecordsLoading(context)
                        }
                    }
                }

                DisposableEffect(Unit) {
                    try {
                        // Registration errors are swallowed, so the screen still works, only
                        // without broadcast-driven reloads.
                        activity.registerReceiver(myReceiver, IntentFilter("ru.jalnezo.reception_record"), )
                    }
                    catch (_: Exception){}


                    onDispose {
                        try {
                            // Also swallowed, which covers the case where registration had failed
                            // and the receiver is unknown to the activity.
                            activity.unregisterReceiver(myReceiver)
                        }
                        catch (_: Exception){
                        }
                    }
                }

                DisposableEffect(Unit) {
                    // Resets consent state both when the screen enters and when it leaves, so no
                    // consent from another record carries over.
                    userConsentViewModel.reset()
                    onDispose {
                        userConsentViewModel.reset()
                    }
                }

                // Reruns on every new userRecords value. It searches approved, then waiting, then
                // history, and the first match by internetEntryGUID wins. If no list contains the
                // id, the previously found record and type stay as they were.
                LaunchedEffect(recordsViewModelData){
                    if (recordsViewModelData != null){
                        if (recordId != null) {
                            var recordAOM = recordsViewModelData!!.approved.find { r->
                                r.internetEntryGUID == recordId
                            }
                            if (recordAOM != null) {
                                recordType = ReceptionRecordType.Approved
                                receptionRecord = recordAOM
                                return@LaunchedEffect
                            }

                            recordAOM = recordsViewModelData!!.waiting.find { r->
                                r.internetEntryGUID == recordId
                            }
                            if (recordAOM != null) {
                                recordType = ReceptionRecordType.Waiting
                                receptionRecord = recordAOM
                                return@LaunchedEffect
                            }

                            recordAOM = recordsViewModelData!!.history.find { r->
                                r.internetEntryGUID == recordId
                            }
                            if (recordAOM != null) {
                                recordType = ReceptionRecordType.History
                                receptionRecord = recordAOM
                                return@LaunchedEffect
                            }
                        }
                    }
                }

                // Обработка результата отмены записи
                LaunchedEffect(isCancelRequestSuccess) {
                    // The value is compared with true and false explicitly, so any other value
                    // shows nothing. Because the effect is keyed on the value, the same result
                    // twice in a row does not fire a second time.
                    if(isCancelRequestSuccess == true) {
                        activity.runOnUiThread {
                            Toast.makeText(
                                activity,
                                "Отправлен запрос на отмену записи",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                        // Reloads the shared lists, which in turn refreshes the lookup above.
                        mViewModel.startRecordsLoading(activity)
                    }
                    else if (isCancelRequestSuccess == false) {
                        activity.runOnUiThread {
                            Toast.makeText(
                                activity,
                                "Не удалось отменить запись",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }

                // The two lambdas open and close the identity-document route. popBackStack with
                // inclusive true removes that route and returns to "info".
                SetIdentityDocumentContext(
                    {navController.navigate("identity_document")},
                    {navController.popBackStack("identity_document", true)},
                    signDocsViewModel,
                    false
                ) {
                    Page {
                        NavHost(navController = navController, startDestination = "info") {
                            composable("info") {
                                Box(
                                    contentAlignment = Alignment.TopStart
                                ) {
                                    // Nothing is drawn for the record until it is resolved. The
                                    // loading indicator comes later in the Box, so it is drawn on
                                    // top of the record.
                                    if (curReceptionRecordVal != null) {
                                        ReceptionRecordInfo(
                                            recordType,
                                            curReceptionRecordVal,
                                            { onShowDocument() },
                                            { navigateToEMR() },
                                            { onBackPressed() },
                                            signDocsViewModel,
                                            { paymentIntent -> onPaymentStart(paymentIntent) },
                                            { onInstallAppForOnlineReception() },
                                            { url -> onStartOnlineReception(url) },
                                            { phone -> onClinicPhoneCall(phone) }
                                        )
                                    }
                                    if (isLoading == true) {
                                        FullScreenLoadingIndicator()
                                    }
                                }
                            }
                            composable("identity_document") {
                                IdentityDocument()
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Runs before onCreateView, so the callbacks can rely on these fields being set.
        mListener = context as IFragmentChangingObserver
        mViewModel = ViewModelProvider(requireActivity() as ViewModelStoreOwner)[ReceptionRecordsViewModel::class.java]
    }

    /**
     * Клиент хочет посмотреть документ в формате pdf
     */
    private fun onShowDocument() {
        // Uses the same tag as the other fragment swaps on this screen.
        val frag = PdfViewerFragment.newInstance(true)
        mListener.ChangeFragment(frag,"ReceptionRecordDescF", true)
    }

    /**
     * Чтобы позволить оплатить
     */
    private fun onPaymentStart(paymentIntent : Intent) {
        startActivity(paymentIntent)
    }

    /**
     * Открытие экрана ЭМК
     */
    private fun navigateToEMR() {
        val frag = EMRFragment.newInstance()
        mListener.ChangeFragment(frag,"ReceptionRecordDescF", true)
    }

    fun onBackPressed() {
        // Pops the activity's fragment back stack, not the NavHost's, so it leaves this whole
        // screen.
        requireActivity().supportFragmentManager.popBackStack()
    }

    private fun onInstallAppForOnlineReception(){
        val f = AnotherAutorizationInfoFragment()
        // The dialog reuses this fragment's tag.
        f.show(requireActivity().supportFragmentManager, tag)
    }

    private fun onStartOnlineReception(url : String) {
        val i = Intent(Intent.ACTION_VIEW)
        // Uri.parse does not validate the URL. A URL that no app can open fails at startActivity
        // and is caught below.
        i.data = Uri.parse(url)
        try {
            startActivity(i)
        }
        catch (_: Exception){
            requireActivity().runOnUiThread {
                Toast.makeText(requireContext(), "Невозможно начать онлайн-прием", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun onClinicPhoneCall(phone : String) {
        val callIntent = Intent(Intent.ACTION_DIAL)
        // The number goes in as the opaque part of a tel URI. ACTION_DIAL only opens the dialer,
        // and unlike the online-reception intent this startActivity is not guarded.
        callIntent.data = Uri.fromParts("tel", phone, null)
        startActivity(callIntent)
    }


    companion object {
        @JvmStatic
        fun preLoadAndStart(
            mainActivity: MainIntentAndListener,
            doctorId: Int,
            clientCard: String?
        ) {
            // Taken from the activity's store, so it is the instance the fragment later reads
            // through viewModel(activity).
            val recordsViewModel = ViewModelProvider(mainActivity as ViewModelStoreOwner)[ReceptionRecordsViewModel::class.java]
            recordsViewModel.setForOneUser(mainActivity.baseContext, doctorId, clientCard)
            // One record is taken, then the observer leaves, so a later reload opens no second
            // screen. The fragment is created with a null id, so it reads the record from
            // receptionRecord.
            recordsViewModel.receptionRecord.observe(mainActivity, object : Observer<ReceptionRecord> {
                override fun onChanged(value: ReceptionRecord) {
                    // Removing the observer inside onChanged is allowed by LiveData and stops
                    // further deliveries.
                    recordsViewModel.receptionRecord.removeObserver(this)
                    mainActivity.ChangeFragment(ReceptionRecordInfoFragment(null), "ReceptionRecordDescF", true)
                }
            })
        }

        @JvmStatic
        fun preLoadWithDialog(
            mainActivity: MainIntentAndListener,
            doctorId: Int,
            clientCard: String?
        ) {
            val recordsViewModel = ViewModelProvider(mainActivity as ViewModelStoreOwner)[ReceptionRecordsViewModel::class.java]
            recordsViewModel.setForOneUser(mainActivity.baseContext, doctorId, clientCard)
            // The first record shows a prompt to rate the visit, then the observer leaves. Only
            // confirming opens the record screen.
            recordsViewModel.receptionRecord.observe(mainActivity, object : Observer<ReceptionRecord> {
                override fun onChanged(record: ReceptionRecord) {
                    recordsViewModel.receptionRecord.removeObserver(this)
                    // The message inserts doctorName and workerName from the delivered record.
                    val customConfirmationDialog = ConfirmationDialog.newInstance(
                        "Ваше мнение важно!",
                        "Пожалуйста, оцените посещение ${record.doctorName} ${record.workerName}" +
                                " и оставте отзы о приеме"
                    )
                    // Only the OK action is handled, so closing the dialog any other way leaves
                    // the current screen as it is.
                    customConfirmationDialog.setListenerOk{
                        mainActivity.ChangeFragment(ReceptionRecordInfoFragment(null), "ReceptionRecordDescF", true)
                    }
                    customConfirmationDialog.show(mainActivity.supportFragmentManager, "ConfirmationDialog")
                }
            })
        }
    }
}
