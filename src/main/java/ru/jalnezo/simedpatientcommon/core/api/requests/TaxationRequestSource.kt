/*
 * Three request sources; Gson serializes each by its quoted SerializedName, which matches its type
 * number.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
enum class TaxationRequestSource(val type: Int) {
    @SerializedName("1")
    WebWidget(1),

    @SerializedName("2")
    Mobile(2),

    @SerializedName("3")
    WebLK(3)
}
