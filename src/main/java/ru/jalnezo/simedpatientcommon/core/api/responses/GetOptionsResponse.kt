package ru.jalnezo.simedpatientcommon.core.api.responses

import androidx.annotation.Keep
import ru.jalnezo.simedpatientcommon.core.entities.MobileSetting

/**
 * The clinic's settings for the app, by name; values are strings.
 */
@Keep
data class GetOptionsResponse(
    val medorgId: Int = 0,
    val options: List<MobileSetting>? = null
)
