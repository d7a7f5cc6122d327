/*
 * Builds Intents from one map point that hand the point to the Yandex Maps app through its
 * yandexmaps URI scheme.
 */
package ru.jalnezo.simedpatientcommon.clinics.yandexMap

import android.content.Intent
import android.net.Uri
import com.yandex.mapkit.geometry.Point

/**
 * Intents that open a point in the Yandex Maps app: [intentPoint] shows the point, [intentRoute]
 * builds a route from the current position to it. Starting either throws ActivityNotFoundException
 * when Yandex Maps is not installed.
 */
class YandexIntentBuilder(private val point: Point) {

    /**
     * pt takes longitude before latitude; each read builds a new Intent.
     */
    val intentPoint: Intent
        get() = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("yandexmaps://maps.yandex.ru/?pt=${point.longitude},${point.latitude}&z=16&l=map")
        ).setPackage(YANDEX_MAPS_PACKAGE)

    /**
     * rtext takes latitude first, and the empty part before the tilde leaves the start of the
     * route to the app.
     */
    val intentRoute: Intent
        get() = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("yandexmaps://maps.yandex.ru/?rtext=~${point.latitude},${point.longitude}&rtt=auto")
        ).setPackage(YANDEX_MAPS_PACKAGE)

    private companion object {
        const val YANDEX_MAPS_PACKAGE = "ru.yandex.yandexmaps"
    }
}
