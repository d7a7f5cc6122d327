/* Stand-in for Yandex MapKit, which is not served here: a map renderer is not rebuilt. It keeps what the app sets
 * (camera position, placemarks, listeners) and draws no map. */
package com.yandex.mapkit.map;

public class IconStyle {
    public Float scale;

    public IconStyle setScale(Float scale) {
        this.scale = scale;
        return this;
    }
}
