package ru.jalnezo.simedpatientcommon.core.entities

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/**
 * Акция клиники: текст и картинка баннера (Base64, может прийти как data URI).
 */
data class Promotion(
    @JvmField val id: Int = 0,
    @JvmField val bannerText: String? = null,
    @JvmField val bannerImage: String? = null,
) {
    /**
     * Картинка баннера; null, пока картинки нет или её не удалось декодировать.
     */
    @delegate:Transient
    val decodedBitmap: ImageBitmap? by lazy {
        val image = bannerImage ?: return@lazy null
        try {
            val base64 = if (image.contains(",")) image.substringAfter(",") else image
            val bytes = Base64.decode(base64, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
        } catch (e: Exception) {
            null
        }
    }
}
