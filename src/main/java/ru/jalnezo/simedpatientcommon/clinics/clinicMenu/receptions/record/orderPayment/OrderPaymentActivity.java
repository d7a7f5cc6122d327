/*
 * Shows a payment page in a WebView and, once the page's client reports completion, notifies the
 * rest of the app and closes itself. onCreate loads the URL from the launching intent only when
 * that extra is present. It uses a PaymentWebViewClient built on the app's trust store and
 * registers this activity as its closing handler. close() then broadcasts the remaining intent
 * extras and starts a timer whose task finishes the activity three seconds later on the UI thread.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.orderPayment;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Timer;
import java.util.TimerTask;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.ToastMaster;
import ru.jalnezo.simedpatientcommon.TrustManagersFactory;

public class OrderPaymentActivity extends AppCompatActivity implements PaymentWebViewClient.IWebViewClosingHandler {

    public final static String ORDER_PAYMENT_URL = "payment_url";
    public final static String ORDER_PAYMENT_COMPLETE = "ru.jalnezo.order_payment_complete";
    private Timer mTimer;
    private Bundle params;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_payment);

        Intent intent = getIntent();
        // Kept so close() can forward the launching extras in the completion broadcast.
        params = intent.getExtras();
        if (intent.hasExtra(ORDER_PAYMENT_URL)) {
            //initTrustStores
            TrustManagersFactory trustManagersFactory = new TrustManagersFactory();
            PaymentWebViewClient mSslWebViewClient = new PaymentWebViewClient(trustManagersFactory.initTrustStore(getApplicationContext()));
            mSslWebViewClient.setClosingListener(this);

            String url = intent.getStringExtra(ORDER_PAYMENT_URL);
            WebView webView = (WebView) this.findViewById(R.id.wv_browser);

            webView.getSettings().setAllowContentAccess(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            webView.setWebViewClient(mSslWebViewClient );
            webView.loadUrl(url);
        }
    }

    private void startClosingTimer(){

        mTimer = new Timer();
        ClosingTimerTask timerTask = new ClosingTimerTask();
        mTimer.schedule(timerTask, 3000);

    }

    @Override
    public void close() {
        Intent responseIntent = new Intent();

        // The URL is dropped so receivers get only the other parameters the activity was started
        // with.
        params.remove(ORDER_PAYMENT_URL);

        responseIntent.putExtras(params);
        responseIntent.setAction(ORDER_PAYMENT_COMPLETE);
        // Restricting the broadcast to this package means only this app's receivers get the
        // completion action.
        responseIntent.setPackage(getPackageName());
        getApplicationContext().sendBroadcast(responseIntent);

        startClosingTimer();
    }

    class ClosingTimerTask extends TimerTask{
        @Override
        public void run() {
            // Timer tasks run on the Timer's own thread, so finishing and the toast are posted to
            // the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finish();
                    ToastMaster.Message(getApplicationContext(), "Оплата завершена");
                }
            });
        }
    }
}
