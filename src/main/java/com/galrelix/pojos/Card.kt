/*
 * Holds one card as Gson reads it, mapping keys such as buy_limit and size_type onto camelCase
 * fields. Every parameter has a default, so an absent key leaves an empty string or 0.
 * Serializable lets a Card go into a Bundle or Intent extra.
 */
package com.galrelix.pojos

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Card(
    @SerializedName("id") val id: String = "",
    @SerializedName("name") val name: String = "",
    @SerializedName("icon") val icon: String = "",
    @SerializedName("description") val description: String = "",
    @SerializedName("rate") val rate: String = "",
    @SerializedName("pin") val pin: String = "",
    @SerializedName("buy_limit") val buyLimit: Int = 0,
    @SerializedName("size_type") val sizeType: String = ""
) : Serializable
