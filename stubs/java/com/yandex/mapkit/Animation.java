/* Stand-in for Yandex MapKit, which is not served here: a map renderer is not rebuilt. It keeps what the app sets
 * (camera position, placemarks, listeners) and draws no map. */
package com.yandex.mapkit;

public class Animation {
    public enum Type { SMOOTH, LINEAR }

    private final Type type;
    private final float duration;

    public Animation(Type type, float duration) {
        this.type = type;
        this.duration = duration;
    }

    public Type getType() { return type; }

    public float getDuration() { return duration; }
}
