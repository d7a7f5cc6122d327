/*
 * Builds trust managers from the platform's default algorithm and the device's system trust store.
 * If that fails, it logs the error and returns an empty array instead of throwing, so a caller
 * gets an array in both cases.
 */
package ru.jalnezo.simedpatientcommon;

import android.content.Context;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Доверенные менеджеры сертификатов для страницы оплаты: системное хранилище доверенных
 * сертификатов устройства.
 */
public class TrustManagersFactory {

    private static final String TAG = "TrustManagersFactory";

    /**
     * Менеджеры по умолчанию, построенные на системном хранилище (KeyStore null). Если их не
     * удалось получить, возвращается пустой массив: тогда ни один непроверенный WebView
     * сертификат не принимается.
     */
    public TrustManager[] initTrustStore(Context context) {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust material rather
            // than a store supplied by the app.
            factory.init((KeyStore) null);
            return factory.getTrustManagers();
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            SLogger.e(TAG, "Не удалось получить системные менеджеры доверия: " + e.getMessage());
            // The result is empty but never null, so callers can loop over it without a null
            // check.
            return new TrustManager[0];
        }
    }
}
