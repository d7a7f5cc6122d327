/* Stand-in for Yandex MapKit, which is not served here: a map renderer is not rebuilt. It keeps what the app sets
 * (camera position, placemarks, listeners) and draws no map. */
package com.yandex.mapkit.user_location;

import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.MapWindow;

public class UserLocationLayer {
    private final MapWindow window;
    private boolean visible;
    private boolean headingEnabled;
    private boolean anchored;

    public UserLocationLayer(MapWindow window) { this.window = window; }

    public boolean isVisible() { return visible; }

    public void setVisible(boolean visible) { this.visible = visible; }

    public boolean isHeadingEnabled() { return headingEnabled; }

    public void setHeadingEnabled(boolean enabled) { headingEnabled = enabled; }

    public boolean isAnchorEnabled() { return anchored; }

    public void resetAnchor() { anchored = false; }

    /** No location source here: the camera position of the user's place is unknown. */
    public CameraPosition cameraPosition() { return null; }
}
