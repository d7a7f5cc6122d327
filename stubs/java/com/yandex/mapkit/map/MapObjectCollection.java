/* Stand-in for Yandex MapKit, which is not served here: a map renderer is not rebuilt. It keeps what the app sets
 * (camera position, placemarks, listeners) and draws no map. */
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;
import com.yandex.runtime.image.ImageProvider;

import java.util.ArrayList;
import java.util.List;

public class MapObjectCollection {
    private final List<PlacemarkMapObject> placemarks = new ArrayList<>();

    public PlacemarkMapObject addPlacemark(Point point, ImageProvider image, IconStyle style) {
        PlacemarkMapObject placemark = new PlacemarkMapObject(point, image, style);
        placemarks.add(placemark);
        return placemark;
    }

    public void remove(MapObject mapObject) { placemarks.remove(mapObject); }

    public List<PlacemarkMapObject> getPlacemarks() { return placemarks; }
}
