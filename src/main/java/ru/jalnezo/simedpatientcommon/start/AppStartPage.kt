/*
 * Runs the app's startup screen: one effect starts the authorization checker service, fetches
 * clinics and loads settings, while others watch the repository's flows and a 3-second timer. Four
 * remembered flags tie these together: initCompleted, clinicsLoaded (which latches once clinics
 * are non-empty), splashTimedOut and isStarted. When the first two are both true, the startup
 * logic runs exactly once and chooses between the password page, the welcome page or the host's
 * first-fragment callback. A NavHost switches between the start, error, welcome and password
 * routes. The splash can be hidden by the timer, by a load error or at the end of startup.
 */
package ru.jalnezo.simedpatientcommon.start

import androidx.activity.ComponentActivity
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.authorization.v2.AuthorizationCheckerService
import ru.jalnezo.simedpatientcommon.authorization.AuthorizationManager
import ru.jalnezo.simedpatientcommon.authorization.accountManager.AccountAuthenticator
import ru.jalnezo.simedpatientcommon.authorization.accountManager.AccountUtils
import ru.jalnezo.simedpatientcommon.authorization.accountManager.PasswordPage
import ru.jalnezo.simedpatientcommon.core.businessLogic.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.businessLogic.SettingsManagerV2 as SettingsManager
import ru.jalnezo.simedpatientcommon.core.database.DBHelper
import ru.jalnezo.simedpatientcommon.core.helpers.ServiceHelper
import ru.jalnezo.simedpatientcommon.core.models.PhoneConfirmationModel
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton

/**
 * Pops the back stack to the graph's start destination, which is kept because the pop is not
 * inclusive. It then pushes the route, and launchSingleTop stops a second copy being stacked when
 * that route is already on top. Going back from any top-level page therefore lands on
 * AppStartRoute.
 */
private fun <T : Any> NavController.navigateTopLevel(route: T) {
    navigate(route, navOptions {
        popUpTo(graph.findStartDestination().id)
        launchSingleTop = true
    })
}

@Composable
fun AppStartPage(
    showWelcome: Boolean,
    onShowMainActivity: () -> Unit,
    onHideSplashScreen: () -> Unit,
    showFirstNecessaryFragment: () -> Unit
) {
    // The context must be a ComponentActivity or this cast throws. The view model uses the
    // activity as its store owner, so every activity-scoped lookup of PhoneConfirmationModel gets
    // this same instance.
    val activity = LocalContext.current as ComponentActivity
    val coroutineScope = rememberCoroutineScope()
    val model = viewModel<PhoneConfirmationModel>(activity)

    // getInstance runs only on first composition; later recompositions reuse the same repository
    // whose flows are collected below.
    val repository = remember { ClinicRepository.getInstance(activity) }
    val databaseHelper = remember { ApplicationDataManager.getInstance(activity).database }

    // Each emission from these flows recomposes the page and re-keys the effects that read their
    // values.
    val clinicsState = repository.clinics.collectAsState()
    val isLoadingState = repository.isLoading.collectAsState()
    val errorState = repository.error.collectAsState()

    var initCompleted by remember { mutableStateOf(false) }
    var clinicsLoaded by remember { mutableStateOf(false) }
    var splashTimedOut by remember { mutableStateOf(false) }
    var isStarted by remember { mutableStateOf(false) }
    val navController = rememberNavController()
    // The lambda is remembered so every run of the startup logic calls the same captured arguments.
    val startBusinessLogic = remember {
        {
            // Runs at most once, behind the isStarted guard in the effect that waits for clinics
            // and initialization.
            runStartBusinessLogic(
                activity,
                coroutineScope,
                databaseHelper,
                showFirstNecessaryFragment,
                onHideSplashScreen,
                navController,
                model
            )
        }
    }

    // Keyed on Unit, so this runs once per composition. initCompleted is set only after all three
    // calls return, so startup cannot begin before settings are saved.
    LaunchedEffect(Unit) {
        ServiceHelper.StartService(activity, AuthorizationCheckerService::class.java, null)
        repository.fetch()
        SettingsManager.loadSettingsAndSaveInDb(activity)
        initCompleted = true
    }
    // Hide the splash screen after 3 seconds even if startup is still in progress
    LaunchedEffect(Unit) {
        // Apart from hiding the splash, this also reveals the logo and progress row on the start
        // route. onHideSplashScreen is called from here, from the error effect and from the end of
        // startup, so it can run more than once.
        delay(3000)
        splashTimedOut = true
        onHideSplashScreen()
    }
    LaunchedEffect(clinicsState.value) {
        // An empty list leaves the flag unchanged, and nothing resets it to false, so later empty
        // emissions do not undo a load.
        if (clinicsState.value.isNotEmpty()) {
            clinicsLoaded = true
        }
    }
    LaunchedEffect(errorState.value, clinicsLoaded) {
        // An error counts only while no clinics have arrived. For example, a failed fetch with an
        // empty list opens the error page, but an error emitted after clinics loaded is ignored
        // because clinicsLoaded is already true.
        if (!clinicsLoaded && errorState.value != null) {
            onHideSplashScreen()
            navController.navigateTopLevel(AppStartErrorRoute)
        }
    }
    LaunchedEffect(clinicsLoaded, initCompleted) {
        // Either flag may become true first. For example, if clinics arrive before settings
        // finish, nothing happens until initCompleted flips. isStarted is set before the call so
        // that a later re-keying cannot start a second session.
        if (clinicsLoaded && initCompleted && !isStarted) {
            isStarted = true
            startBusinessLogic()
        }
    }
    LaunchedEffect(showWelcome) {
        // This navigation depends only on the showWelcome argument, not on any startup flag.
        if (showWelcome) {
            navController.navigateTopLevel(WelcomeRoute)
        }
    }
    // Forward navigation slides in from a full width on the right; the default exit and pop-enter
    // offsets are half a width toward the left, and a pop exits a full width to the right.
    NavHost(
        navController = navController,
        startDestination = AppStartRoute,
        enterTransition = { slideInHorizontally { it } },
        exitTransition = { slideOutHorizontally() },
        popEnterTransition = { slideInHorizontally() },
        popExitTransition = { slideOutHorizontally { it } }
    ) {
        composable<AppStartRoute> {
            Box(
                modifier = Modifier
                    .background(color = Color.White)
                    .padding(15.dp)
                    .fillMaxSize()
            ) {
                // Before the timeout this route shows only the white background.
                if (splashTimedOut) {
                    Image(
                        painter = painterResource(R.drawable.logo_alpha),
                        contentDescription = null,
                        modifier = Modifier
                            .size(172.dp)
                            .align(Alignment.Center)
                    )
                    Row(
                        modifier = Modifier.align(Alignment.BottomCenter),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(10.dp),
                            color = colorResource(R.color.colorTextThird),
                            strokeWidth = 1.dp,
                            trackColor = Color.Transparent
                        )
                        // Shows the data-loading message while the repository reports loading,
                        // otherwise the sign-in message.
                        Text(
                            text = if (isLoadingState.value) "Идет загрузка данных ..." else "Производится вход в систему ...",
                            color = colorResource(R.color.colorTextThird),
                        )
                    }
                }
            }
        }
        composable<AppStartErrorRoute> {
            // The page stays until the clinics arrive; then the startup logic runs as on the first
            // try.
            AppInitFailedPage(
                onReloadClick = {
                    repository.fetch()
                }
            )
        }
        composable<WelcomeRoute> {
            WelcomePage(
                onShowMainActivity = onShowMainActivity
            )
        }
        // Reached only from the session logic when no token could be obtained.
        composable<PasswordRoute> {
            PasswordPageContent(
                activity = activity,
                showFirstNecessaryFragment = showFirstNecessaryFragment
            )
        }
    }
}

// Without an account user, a stale main user in the database is removed before the first screen is shown
private fun runStartBusinessLogic(
    activity: ComponentActivity,
    coroutineScope: CoroutineScope,
    databaseHelper: DBHelper,
    showFirstNecessaryFragment: () -> Unit,
    onHideSplashScreen: () -> Unit,
    navController: NavHostController,
    model: PhoneConfirmationModel
) {
    val appDataManager = ApplicationDataManager.getInstance(activity)
    val authManager = appDataManager.authManager
    // The session runs in the composition's coroutine scope, so it is cancelled if AppStartPage
    // leaves composition.
    if (authManager.hasUser) {
        coroutineScope.launch {
            startBusinessLogicSession(
                authManager,
                navController,
                activity,
                showFirstNecessaryFragment,
                onHideSplashScreen,
                model
            )
        }
    } else {
        // A main user left in the database with no account user is wiped through the data manager
        // before the first fragment is shown.
        if (databaseHelper.mainUser != null) {
            ApplicationDataManager.getInstance(activity).remove(activity)
        }
        showFirstNecessaryFragment()
        onHideSplashScreen()
    }
}

/**
 * The session of an existing account: without a token the account's password is tried; failing
 * that, the password page asks for it. A patient the clinic has registered is greeted and goes on
 * to the main activity; any other state is left to the registration steps.
 */
private suspend fun startBusinessLogicSession(
    authManager: AccountAuthenticator,
    navController: NavHostController,
    activity: ComponentActivity,
    showFirstNecessaryFragment: () -> Unit,
    onHideSplashScreen: () -> Unit,
    model: PhoneConfirmationModel
) {
    // The IO block runs only when no token is stored. An empty phone or password returns false
    // without a network call. A null response or any exception also gives false. A non-null
    // access_token is saved by creating the account with the phone, password and token, and then
    // counts as having a token.
    val hasToken = authManager.token != null || withContext(Dispatchers.IO) {
        val (phone, password) = authManager.credentials
        if (phone.isNullOrEmpty() || password.isNullOrEmpty()) return@withContext false
        try {
            val token = AccountUtils.mServerAuthenticator.signIn(activity, phone, password)?.access_token
            if (token != null) {
                AccountUtils.getInstance(activity.applicationContext).createAccount(phone, password, token)
            }
            token != null
        } catch (e: Exception) {
            false
        }
    }
    // The && short-circuits, so the clinic registration check runs only when a main user exists in
    // the database. This is computed even when the token is missing, but it is then unused.
    val isRegistered = withContext(Dispatchers.IO) {
        ApplicationDataManager.getInstance(activity).database.mainUser != null &&
                AuthorizationManager.isRegisteredInClinic(activity)
    }
    when {
        // A missing token takes precedence over registration. The stored phone is put into the
        // activity-scoped model before the password route opens.
        !hasToken -> {
            model.setPhone(authManager.phone)
            navController.navigateTopLevel(PasswordRoute)
        }
        isRegistered -> navController.navigateTopLevel(WelcomeRoute)
        else -> showFirstNecessaryFragment()
    }
    // Reached after every branch of the when, so the splash is hidden once the chosen screen has
    // been requested.
    onHideSplashScreen()
}

/**
 * Shown when the clinic data could not be loaded and none is stored: the reload button asks for it
 * again and is replaced by a progress indicator while the request runs.
 */
@Composable
fun AppInitFailedPage(onReloadClick: () -> Unit) {
    val context = LocalContext.current
    // Reads the same singleton repository as AppStartPage, so the loading state reflects the fetch
    // started by onReloadClick.
    val isLoading by remember { ClinicRepository.getInstance(context) }.isLoading.collectAsState()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Image(
            painter = painterResource(R.drawable.logo_alpha),
            contentDescription = null,
            modifier = Modifier.size(120.dp)
        )
        Text(
            text = "Не удалось загрузить данные клиники.\nПроверьте подключение к интернету и повторите попытку.",
            modifier = Modifier.padding(vertical = 24.dp),
            color = colorResource(R.color.colorTextThird),
            textAlign = TextAlign.Center
        )
        // While a request is running the button is removed, so it cannot be pressed again until
        // loading ends.
        if (isLoading) {
            CircularProgressIndicator(modifier = Modifier.size(32.dp), color = colorResource(R.color.colorPrimary))
        } else {
            PrimaryButton(text = "Повторить", onClick = onReloadClick)
        }
    }
}

/**
 * The password page for an account whose token is gone. After the sign-in, or after leaving the
 * account, the host shows the step the user is at; back closes the app.
 */
@Composable
fun PasswordPageContent(
    activity: ComponentActivity,
    showFirstNecessaryFragment: () -> Unit
) {
    // On success the host callback decides the next step. Back finishes the whole activity instead
    // of returning to the start route.
    PasswordPage(
        onSuccess = { showFirstNecessaryFragment() },
        onNavigateBack = { activity.finish() },
        logout = {
            ServiceHelper.StopService(activity, AuthorizationCheckerService::class.java)
            ApplicationDataManager.getInstance(activity).remove(activity)
            showFirstNecessaryFragment()
        }
    )
}
