/*
 * Builds the navigation graph for three screens: a clinic's doctors, one doctor's services, and a
 * single service. It also adds NavController helpers that fill activity-scoped view models before
 * they navigate. Each helper loads the clinic id through DataPathDefault, looks up doctor or
 * service records in the application database, stores them in a view model, then navigates to a
 * typed route. The service screen reads the same activity-scoped DoctorServicesViewModel, so it
 * relies on navigateToService having stored its selections. When booking, that screen fills
 * ReceptionRecordViewModel with predefined values and calls onRecordClick after a user is picked.
 */
package ru.jalnezo.simedpatientcommon.clinics.service

import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavOptions
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.core.businessLogic.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel
import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel
import ru.jalnezo.simedpatientcommon.core.models.SelectUserViewModel
import ru.jalnezo.simedpatientcommon.taxCerts.animatedTransitionComposable
import ru.jalnezo.simedpatientcommon.ui.ExitAppBackHandler

fun NavController.navigateToServices(branchId: Int = 0, navOptions: NavOptions? = null) {

    // The cast throws if the NavController's context is not a ComponentActivity. The activity
    // serves as the ViewModelStoreOwner, so the view model outlives this call.
    val context = context as ComponentActivity
    val vm: DoctorsViewModel = ViewModelProvider(context)[DoctorsViewModel::class.java]
    // reset runs before update(branchId), so update always starts from a freshly reset model.
    // branchId defaults to 0.
    vm.reset()
    vm.update(branchId)

    val clinicId = DataPathDefault.clinicIdLoadFromXml(context)
    this.navigate(DoctorsRoute(clinicId, branchId), navOptions)
}

fun NavController.navigateToDoctor(doctorId: Int, branchId: Int = 0, navOptions: NavOptions? = null) {

    val appMgr = ApplicationDataManager.getInstance(context)
    val doctor = appMgr.database.getDoctor(doctorId)
    // An unknown doctorId leaves the view model untouched, but navigation still proceeds with that
    // id in the route.
    if (doctor != null) {
        val vm: DoctorServicesViewModel = ViewModelProvider(context as ComponentActivity)[DoctorServicesViewModel::class.java]
        vm.setSelectedDoctor(doctor, branchId)
    }

    val clinicId = DataPathDefault.clinicIdLoadFromXml(context)
    this.navigate(DoctorServicesRoute(clinicId, branchId, doctorId), navOptions)
}

fun NavController.navigateToService(serviceId: Int, doctorId: Int, branchId: Int = 0, navOptions: NavOptions? = null) {

    val context = context as ComponentActivity
    val vm: DoctorServicesViewModel = ViewModelProvider(context)[DoctorServicesViewModel::class.java]

    val appMgr = ApplicationDataManager.getInstance(context)
    val doctor = appMgr.database.getDoctor(doctorId)
    // The doctor and service lookups are independent. A missing record skips only its own setter
    // and keeps whatever the view model held before.
    if (doctor != null) {
        vm.setSelectedDoctor(doctor, branchId)
    }
    val service = appMgr.database.getService(serviceId)
    if(service != null) {
        vm.setSelectedService(service)
    }

    val clinicId = DataPathDefault.clinicIdLoadFromXml(context)
    this.navigate(ServiceRoute(clinicId, branchId, doctorId, serviceId), navOptions)
}

fun NavGraphBuilder.ServicesScreen(
        onRecordClick : (Int, Int) -> Unit,
        onDoctorClick : (Int, Int, Int) -> Unit,
        onAllDoctorsClick : (Int, Int, Int) -> Unit,
        onService : (Int, Int, Int, Int) -> Unit,
        onBackClick: () -> Unit
) {
    composable<DoctorsRoute>  { navBackStackEntry ->
        val routeClass = navBackStackEntry.toRoute<DoctorsRoute>()
        val clinicId = routeClass.clinicId
        val branchId = routeClass.branchId

        // The exit-app back handler is enabled only when branchId is 0. For any other branch it
        // receives false.
        ExitAppBackHandler(branchId == 0)

        // remember is keyed on the callback and the route ids, so the lambda is rebuilt only when
        // one of them changes and not on every recomposition.
        val onDocClick : (doc: DoctorModel) -> Unit = remember(onDoctorClick, clinicId, branchId) {
            {
                onDoctorClick(clinicId, branchId, it.id)
            }
        }
        ClinicDoctorsPage(
            clinicId = clinicId, branchId = branchId,
            callbackOnDocClick = onDocClick
        )
    }

    animatedTransitionComposable<DoctorServicesRoute> { navBackStackEntry ->

        val routeClass = navBackStackEntry.toRoute<DoctorServicesRoute>()
        val clinicId = routeClass.clinicId
        val branchId = routeClass.branchId
        val doctorId = routeClass.doctorId

        // The list size argument is ignored. Only the route's clinic, branch and doctor ids are
        // forwarded.
        val onWorkersClick: (listSize: Int) -> Unit = remember(onAllDoctorsClick, clinicId, branchId, doctorId) {
            {
                onAllDoctorsClick(clinicId, branchId, doctorId)
            }
        }
        val onServiceClick: (serv : ServiceModel) -> Unit = remember(onService, clinicId, branchId, doctorId) {
            {
                onService(clinicId, branchId, doctorId, it.id)
            }
        }
        DoctorServicesPage(
            callbackOnWorkersClick = onWorkersClick, callbackOnServiceClick = onServiceClick, callbackOnBackPress = onBackClick
        )
    }

    animatedTransitionComposable<ServiceRoute> { navBackStackEntry ->
        val routeClass = navBackStackEntry.toRoute<ServiceRoute>()
        val clinicId = routeClass.clinicId
        val branchId = routeClass.branchId
        val doctorId = routeClass.doctorId

        val context = LocalContext.current as ComponentActivity
        // Passing the activity as owner returns the same instances that the navigate helpers
        // configured through ViewModelProvider.
        val docServicesModel: DoctorServicesViewModel = viewModel(context)
        val recordModel: ReceptionRecordViewModel = viewModel(context)
        val selUserModel: SelectUserViewModel = viewModel(context)
        val selectedService by docServicesModel.selectedService.collectAsState()
        val selectedDoctor by docServicesModel.selectedDoctor.collectAsState()

        // Going back resets DoctorServicesViewModel before onBackClick, so its stored doctor and
        // service do not carry over to a later visit.
        ServicePage(callbackOnBackPress = {
            docServicesModel.reset()
            onBackClick()
            }, callbackOnRecord = {

                val predefVals = ReceptionRecordViewModel.PredefinedValues()
                predefVals.medorgId = clinicId
                predefVals.branchId = branchId
                predefVals.doctorId = doctorId
                predefVals.reception_kind = 1
                if (selectedService != null) {
                    // selectedService is a delegated property and cannot be smart-cast, so !! is
                    // used even after the null check.
                    predefVals.services = listOf(selectedService!!)

                    // service type 14 is booked as reception kind 2
                    if(selectedService!!.serv_type_id == 14) {
                        predefVals.reception_kind = 2
                    }
                }

                recordModel.init()
                recordModel.predefinedValues = predefVals

                recordModel.setMedorganizationId(clinicId)
                recordModel.setBranchId(branchId)
                recordModel.setSelectedDoctor(selectedDoctor)
                recordModel.setDefaultServiceKind()

                selUserModel.showSelectUser{
                    // Navigation is posted to the UI thread from the select-user callback.
                    // runOnUiThread runs it at once when already on that thread.
                    context.runOnUiThread {
                        onRecordClick(clinicId, branchId)
                    }
                }
            }
        )

    }
}


/**
 * Fills all available space with the gray background colour and has no content.
 */
@Composable()
fun ListBottom() {
    Box(modifier = Modifier
        .fillMaxSize()
        .background(colorResource(id = R.color.colorBackgroundGray)))
}
