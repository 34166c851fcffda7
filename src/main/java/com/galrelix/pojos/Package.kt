/*
 * A text label paired with an integer value, read from JSON by Gson.
 */
package com.galrelix.pojos

import com.google.gson.annotations.SerializedName

data class Package(
    @SerializedName("text") val text: String = "",
    @SerializedName("value") val value: Int = 0
)
