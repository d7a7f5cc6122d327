/* Stand-in for Yandex MapKit, which is not served here: a map renderer is not rebuilt. It keeps what the app sets
 * (camera position, placemarks, listeners) and draws no map. */
package com.yandex.mapkit;

import android.content.Context;

import com.yandex.mapkit.map.MapWindow;
import com.yandex.mapkit.user_location.UserLocationLayer;

public class MapKitFactory {
    private static MapKitFactory instance;
    private static String apiKey;
    private int started;

    public static void setApiKey(String key) { apiKey = key; }

    /**
     * The context is ignored; MapKit's own initialize sets up its runtime with it.
     */
    public static void initialize(Context context) { getInstance(); }

    public static synchronized MapKitFactory getInstance() {
        if (instance == null) instance = new MapKitFactory();
        return instance;
    }

    public void onStart() { started++; }

    public void onStop() { if (started > 0) started--; }

    public boolean isStarted() { return started > 0; }

    public UserLocationLayer createUserLocationLayer(MapWindow window) {
        return new UserLocationLayer(window);
    }
}
