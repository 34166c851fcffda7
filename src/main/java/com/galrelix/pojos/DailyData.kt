/*
 * Holds one row of daily figures as Gson reads it, mapping snake_case keys such as brand_earning
 * onto camelCase fields. Counts and amounts stay strings and are empty when a key is absent.
 */
package com.galrelix.pojos

import com.google.gson.annotations.SerializedName

data class DailyData(
    @SerializedName("name") val name: String = "",
    @SerializedName("count") val count: String = "",
    @SerializedName("total") val total: String = "",
    @SerializedName("brand_earning") val brandEarning: String = "",
    @SerializedName("user_earning") val userEarning: String = "",
    @SerializedName("mast_earning") val mastEarning: String = "",
    @SerializedName("dist_earning") val distEarning: String = ""
)
