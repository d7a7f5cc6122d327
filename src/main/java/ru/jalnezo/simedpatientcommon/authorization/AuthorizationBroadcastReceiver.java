/*
 * Relays an authorization-finished broadcast to one registered callback: onReceive copies only the
 * "MESSAGE" string and "FINISH" boolean extras from the intent into a fresh Bundle and hands it to
 * the listener set through setListener.
 */
package ru.jalnezo.simedpatientcommon.authorization;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.jalnezo.simedpatientcommon.SLogger;

public class AuthorizationBroadcastReceiver extends BroadcastReceiver {

    public interface OnReceive {
          void onReceive(Bundle bundle);
    };
    /**
     * Null until setListener is called; while it is null, broadcasts are only logged.
     */
    OnReceive listener = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            Bundle bundle = new Bundle();
            // Each key is copied only when present, so the listener can tell a missing "FINISH"
            // from a false one by calling containsKey.
            if (intent != null &&
                    intent.getExtras() != null &&
                    intent.getExtras().containsKey("MESSAGE")
            )
                bundle.putString("MESSAGE", intent.getStringExtra("MESSAGE"));
            if (intent != null &&
                    intent.getExtras() != null &&
                    intent.getExtras().containsKey("FINISH")
            )
                bundle.putBoolean("FINISH", intent.getBooleanExtra("FINISH", false));

            listener.onReceive(bundle);
        }
        SLogger.w("AuthorizationReceiver","Получено широковещательное сообщение о том, что " +
                "завершена авторизация");
    }

    public void setListener(OnReceive listener) {
        this.listener = listener;
    }

    public void removeListener() {
        this.listener = null;
    }

}
