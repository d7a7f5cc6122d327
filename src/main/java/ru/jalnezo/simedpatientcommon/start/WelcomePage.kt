/*
 * Shows a white welcome screen with a logo and a greeting that adds the main user's name when it
 * can be read. Each time the screen resumes, it saves the current time in milliseconds under
 * "app_start_time" in the token shared preferences. When isPinReady is true, it waits durationMs
 * and then calls onShowMainActivity once, guarded by a remembered flag.
 */
package ru.jalnezo.simedpatientcommon.start

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import java.util.Date
import kotlinx.coroutines.delay
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.businessLogic.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.entities.TokenModel

@Composable
fun WelcomePage(
    isPinReady: Boolean=true,
    durationMs: Long = 2000L,
    onShowMainActivity: () -> Unit
) {
    val context = LocalContext.current
    // The flag survives recomposition but not leaving the composition, so a fresh WelcomePage
    // starts a new wait.
    val isTimerLaunched = remember{ mutableStateOf(false) }
    // With no keys, the suffix is computed only once per composition. Any exception while reading
    // the database or the main user's Name gives an empty suffix, so the greeting is shown without
    // a name.
    val userNameSuffix = remember(){
        try {
            return@remember ", "+ ApplicationDataManager.getInstance(context).database.mainUser.Name
        }catch (e:Exception)
        {
            return@remember ""
        }

    }

    // This runs on every ON_RESUME, so the stored time is overwritten each time the screen returns
    // to the foreground. apply() writes asynchronously.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        context.getSharedPreferences(
            TokenModel.SharedPreferencesName,
            Context.MODE_PRIVATE
        )
            .run { this.edit().putLong("app_start_time", Date().time).apply() }
    }

    //Обеспечивает обратный отсчет
    LaunchedEffect( isPinReady) {
        // The flag is set once the wait has run and is never reset, so onShowMainActivity is not
        // called twice; a change of isPinReady during the wait cancels it, and the next true
        // starts it again.
        if (isPinReady&& !isTimerLaunched.value) {
            // onShowMainActivity runs only after the full wait, 2000 ms by default.
            delay(durationMs)
            isTimerLaunched.value =true
            onShowMainActivity()
        }
    }
    Column(
        modifier = Modifier
            .background(Color.White)
            .padding(18.dp)
            .fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {

        // contentDescription is null, so accessibility services treat the logo as decorative.
        Image(painter = painterResource(R.drawable.logo_text),
            contentDescription = null,
            modifier = Modifier.padding(top = 28.dp, bottom = 40.dp)
                .size(233.dp))
        // For a user named N, the suffix is ", N" and the text reads "Добро пожаловать, N".
        Text(
            text = "Добро пожаловать$userNameSuffix",
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )


    }
}
