/*
 * Shows a document in an embedded WebView and lets the user accept or cancel it, with the accept
 * path optionally going through phone confirmation held in PhoneConfirmationModel. The model's
 * success flag, resend-block countdown and code error are collected as state: success calls
 * onAccept, the countdown disables the accept button, and errors appear as a toast. Scroll
 * position, page-finished and one-time-load flags are kept locally and decide when the accept
 * button is enabled. The model is reset when the dialog leaves composition.
 */
package ru.jalnezo.simedpatientcommon.profile.dialogs

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.DocumentData
import ru.jalnezo.simedpatientcommon.core.models.PhoneConfirmationModel
import ru.jalnezo.simedpatientcommon.ui.ClickableText
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.SecondaryText

/**
 * With error set, only the error text is shown; with no error and null data, a loading indicator
 * is shown; the document and buttons appear only once data is non-null. When requirePhoneConfirm
 * is true (the default), the accept button only calls onShowPhoneDialog, and onAccept then comes
 * from the model's isSuccess turning true.
 */
@Composable
fun UserConsentDialog(
    data: DocumentData?,
    error: String?,
    onAccept: () -> Unit,
    onCancel: () -> Unit,
    baseText: String? = "Подпишите договор на оказание услуг",
    requireScrollToBottom: Boolean = false,
    acceptButtonText: String = "Подписать",
    cancelButtonText: String = "Отмена",
    showPaymentInfoLink: Boolean = false,
    requirePhoneConfirm: Boolean = true,
    onShowPhoneDialog: () -> Unit = {},
    model: PhoneConfirmationModel = viewModel()
) {

    val context = LocalContext.current
    // These three flows come from the model, so their values can change while the phone dialog
    // runs elsewhere, and they drive the effects and button state below.
    val isSuccess by model.isSuccess.collectAsState()
    val requestBlockedSecs by model.requestBlockedSecs.collectAsState()
    val codeError by model.codeError.collectAsState()


    val scrollState = rememberScrollState()
    // Once set, scrolledToBottom is never reset here, so scrolling back up after reaching the end
    // keeps the accept button enabled.
    var scrolledToBottom by remember { mutableStateOf(false) }
    // Set from the WebView's onPageFinished callback; it guards the scroll check until the page
    // has been laid out.
    var rendered by remember { mutableStateOf(false) }
    // Keeps the HTML from being loaded again when the AndroidView update block re-runs on
    // recomposition.
    var loaded by remember { mutableStateOf(false) }

    // Keyed on Unit, so the effect is set up once and model.reset() runs only when the dialog
    // leaves composition, not on each recomposition.
    DisposableEffect(Unit) {
        onDispose { model.reset() }
    }
    //Определение достижения границ скрола
    LaunchedEffect(scrollState.value, rendered) {
        // Before the page is rendered, value and maxValue are both 0 and would falsely count as
        // read; the rendered guard blocks that. A short page that fits the viewport keeps maxValue
        // at 0, so it counts as read as soon as it renders.
        if (scrollState.value == scrollState.maxValue && rendered) {
            scrolledToBottom = true
        }
    }

    // Keyed on isSuccess, so onAccept fires once each time the flag changes to true, not on every
    // recomposition while it stays true.
    LaunchedEffect(isSuccess) {
        if (isSuccess) {
            onAccept()
        }
    }

    //не очень красивое одноразовое уведомление
    LaunchedEffect(codeError) {
        // Keyed on the error value: a new non-empty message shows one toast, while the same
        // message repeated without changing the key shows nothing more.
        if (!codeError.isNullOrEmpty()) {
            Toast.makeText(context, codeError, Toast.LENGTH_LONG).show()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 7.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // An error takes precedence over any data that is also present.
        if (error!=null) PrimaryTextError("Ошибка: $error") else {
            if (data!=null) {
                AndroidView(
                    factory = { ctx ->
                        WebView(ctx).apply {
                            // The client only reports when the page finishes so the
                            // bottom-of-scroll check can start; navigation is left to the default
                            // WebViewClient behaviour.
                            webViewClient = object : WebViewClient() {
                                override fun onPageFinished(
                                    view: WebView,
                                    url: String
                                ) {
                                    super.onPageFinished(view, url)
                                    rendered = true
                                }
                            }
                            settings.apply {
                                loadWithOverviewMode = true
                                // Pinch zoom stays on while the on-screen +/- buttons are hidden
                                // by the settings below.
                                useWideViewPort = false
                                // встроенное масштабирование через щипок
                                setSupportZoom(true)
                                setBuiltInZoomControls(true)
                                // отключаем кнопки +-
                                setDisplayZoomControls(false)
                            }
                        }
                    },
                    modifier = Modifier
                        .weight(0.9f)
                        .verticalScroll(scrollState)
                    ,
                    update = { webView ->
                        if (!loaded) {
                            // The null base URL means relative links in the content have no base
                            // to resolve against. Because loaded stays true, a later change to
                            // data.content is not loaded into this WebView.
                            webView.loadDataWithBaseURL(
                                null,
                                data.content,
                                "text/html",
                                "utf-8",
                                null
                            )
                            loaded = true
                        }
                    }
                )
                Column(
                    modifier = Modifier.padding(top = 7.dp),
                    verticalArrangement = Arrangement.spacedBy(7.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    if (baseText!=null) {
                        if (requireScrollToBottom) {
                            // Lowercasing the first letter lets the text follow the prefix, e.g.
                            // "Подпишите договор..." becomes "Прочитайте до конца и подпишите
                            // договор...". The bold range 0..19 (end exclusive) covers exactly the
                            // 19 characters of "Прочитайте до конца".
                            val text = baseText.replaceFirstChar { it.lowercase() }
                            Text(
                                // жирным выделено "Прочитайте до конца"
                                text = AnnotatedString(
                                    "Прочитайте до конца и $text",
                                    listOf(AnnotatedString.Range(SpanStyle(fontWeight = FontWeight.Bold), 0, 19))
                                ),
                                modifier = Modifier.fillMaxWidth(),
                                fontSize = dimensionResource(R.dimen.default_text_size).value.sp,
                                textAlign = TextAlign.Center
                            )

                        } else
                            PrimaryText(
                                text = baseText.replaceFirstChar { it.uppercase() },
                                modifier = Modifier.fillMaxWidth(),
                                textAlign = TextAlign.Center
                            )
                    }
                    // Shown only while the model reports a positive block, and the accept button
                    // stays disabled for the same period.
                    if (requestBlockedSecs>0)
                        SecondaryText(
                            text = "Запрос следующего кода возможен через $requestBlockedSecs сек.",
                            modifier = Modifier.fillMaxWidth(),
                            textAlign = TextAlign.Center
                        )
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.Center
                    ) {
                        // Example: with requireScrollToBottom true and the end not yet reached,
                        // this is false; with no scroll requirement but requestBlockedSecs at 30,
                        // it is also false; it turns true only when both conditions clear.
                        val acceptbleState = (!requireScrollToBottom || scrolledToBottom)&&requestBlockedSecs==0
                        // The click either starts phone confirmation or accepts directly; it never
                        // does both.
                        PrimaryButton(
                            text = acceptButtonText,
                            modifier = Modifier.weight(1f),
                            enabled = acceptbleState,
                            onClick = { if (requirePhoneConfirm) onShowPhoneDialog() else onAccept() }
                        )
                        Spacer(modifier = Modifier.width(15.dp))
                        // Cancel is never disabled, so the user can leave while scrolling is
                        // unfinished or a block is in force.
                        PrimaryButton(
                            text = cancelButtonText,
                            modifier = Modifier.weight(1f),
                            onClick = onCancel
                        )
                    }
                    if (showPaymentInfoLink) {
                        Column(
                            modifier = Modifier
                                .padding(top = 7.dp)
                                .fillMaxWidth(),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            SecondaryText(
                                text = "Для получения подробной информации о правилах оплаты пройдите по ссылке:",
                                modifier = Modifier.fillMaxWidth(),
                                textAlign = TextAlign.Center
                            )
                            // The link text is taken from a string resource, and the URL passed to
                            // onClick is opened through an ACTION_VIEW intent, leaving the
                            // handling app to the system.
                            ClickableText(
                                text = stringResource(R.string.sberPolitic_url),
                                modifier =  Modifier.fillMaxWidth(),
                                textAlign = TextAlign.Center,
                                onClick = { url ->
                                    val openDocIntent =
                                        Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse(url)
                                        )
                                    context.startActivity(openDocIntent)
                                }
                            )
                        }
                    } else {
                        // Keeps the same 7 dp gap below the buttons when the payment link is
                        // hidden.
                        Spacer(modifier = Modifier.height(7.dp))

                    }
                }
                // Adds 30 dp of bottom space only on Android 10 (API 29) and below.
                if (Build.VERSION.SDK_INT<=Build.VERSION_CODES.Q) Spacer(modifier = Modifier.height(30.dp))
                // An empty spacer sized by navigation bar insets keeps the buttons clear of the
                // system navigation bar.
                Spacer(modifier = Modifier.navigationBarsPadding())
            }
            else LoadingIndicator(modifier = Modifier.size(40.dp))
        }
    }
}
