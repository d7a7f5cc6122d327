/* Stand-in for Yandex MapKit, which is not served here: a map renderer is not rebuilt. It keeps what the app sets
 * (camera position, placemarks, listeners) and draws no map. */
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;
import com.yandex.runtime.image.ImageProvider;

import java.util.ArrayList;
import java.util.List;

public class PlacemarkMapObject extends MapObject {
    private final Point geometry;
    private final ImageProvider icon;
    private final IconStyle style;
    private final List<MapObjectTapListener> tapListeners = new ArrayList<>();

    PlacemarkMapObject(Point geometry, ImageProvider icon, IconStyle style) {
        this.geometry = geometry;
        this.icon = icon;
        this.style = style;
    }

    public Point getGeometry() { return geometry; }

    public ImageProvider getIcon() { return icon; }

    public IconStyle getIconStyle() { return style; }

    /**
     * Held strongly here; MapKit keeps tap listeners only as weak references.
     */
    public void addTapListener(MapObjectTapListener listener) { tapListeners.add(listener); }

    /** A tap on this placemark, as the map would report it. */
    public boolean tap() {
        for (MapObjectTapListener l : tapListeners) {
            if (l.onMapObjectTap(this, geometry)) return true;
        }
        return false;
    }
}
