/*
 * Watches every navigation of the payment WebView for the paid-order address and decides
 * certificate errors with the given trust managers. shouldOverrideUrlLoading, onPageStarted and
 * onPageFinished all feed checkUrl. Whichever of them first sees the success address reports it,
 * and the closed flag keeps the later callbacks silent. The listener must be set before that
 * address is reached: closed is set even when no listener is there, so a listener set later is
 * never told.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.orderPayment;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.security.cert.X509Certificate;
import java.util.regex.Pattern;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * WebView client of the payment page. The clinic's payment page reloads itself while the order is
 * unpaid and moves to payment/{order}/success once it is paid: on that address the closing
 * listener is told (once) that the payment is done. A certificate the WebView does not trust is
 * accepted only when one of the given trust managers trusts it.
 */
public class PaymentWebViewClient extends WebViewClient {

    /** The payment page of a paid order: .../payment/{order}/success */
    private static final Pattern SUCCESS_URL = Pattern.compile(".*/payment/[^/?#]+/success/?([?#].*)?$");

    /**
     * May be null, and then every certificate error is cancelled.
     */
    private final TrustManager[] trustManagers;
    private IWebViewClosingHandler closingListener;
    private boolean closed = false;

    public PaymentWebViewClient(TrustManager[] trustManagers) {
        this.trustManagers = trustManagers;
    }

    public void setClosingListener(IWebViewClosingHandler closingListener) {
        this.closingListener = closingListener;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        checkUrl(request.getUrl().toString());
        // Returning false lets the WebView load every address itself; the check only observes.
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        checkUrl(url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        checkUrl(url);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // isTrusted refuses on a host mismatch, when the error carries no certificate, and below
        // Android Q, where SslCertificate has no getX509Certificate. Otherwise the leaf
        // certificate alone is offered to each X509TrustManager with auth type RSA, and the first
        // one to accept it wins.
        if (isTrusted(error)) {
            handler.proceed();
        } else {
            handler.cancel();
        }
    }

    private void checkUrl(String url) {
        // The pattern must match the whole address. ".../payment/42/success" and
        // ".../payment/42/success/?paid=1" match; ".../payment/42/successful" does not.
        if (closed || url == null || !SUCCESS_URL.matcher(url).matches()) return;
        closed = true;
        if (closingListener != null) closingListener.close();
    }

    private boolean isTrusted(SslError error) {
        if (trustManagers == null || error == null || error.getCertificate() == null
                || error.hasError(SslError.SSL_IDMISMATCH)
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false;
        X509Certificate certificate = error.getCertificate().getX509Certificate();
        if (certificate == null) return false;
        for (TrustManager manager : trustManagers) {
            if (!(manager instanceof X509TrustManager)) continue;
            try {
                ((X509TrustManager) manager).checkServerTrusted(new X509Certificate[]{certificate}, "RSA");
                return true;
            } catch (Exception ignored) {
                // not trusted by this manager
            }
        }
        return false;
    }

    /**
     * The host of the page: closes it once the payment is done.
     */
    public interface IWebViewClosingHandler {
        void close();
    }
}
