/*
 * Holds one due record that Gson fills from JSON, matching the keys given in each SerializedName,
 * and Parcelize makes it passable between Android components; every field is a nullable String
 * defaulting to null, so a key absent from the JSON stays null.
 */
package com.galrelix.pojos

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

import com.google.gson.annotations.SerializedName

/**
 * Parcelize generates the parcel code from the constructor properties; amounts and dates stay
 * unparsed text, so callers must convert and null-check them.
 */
@Parcelize
data class Due (
    //A due because of purchase service
    @SerializedName("transaction_id")
    val transactionId: String? = null,
    @SerializedName("amount")
    val amount: String? = null,
    @SerializedName("updated_at")
    val updatedAt: String? = null,
    @SerializedName("due")
    val due: String? = null,
    @SerializedName("prev_due")
    val prevDue: String? = null,
    @SerializedName("created_at")
    val createdAt: String? = null,

    //A due because of payment to service
    @SerializedName("payment")
    val payment: String? = null,
    @SerializedName("final_due")
    val finalDue: String? = null,

    //Common
    @SerializedName("id")
    val id: String? = null,
    @SerializedName("user")
    val user: String? = null,
    @SerializedName("user_name")
    val user_name: String? = null,
    @SerializedName("brand")
    val brand: String? = null,
    @SerializedName("created_by")
    val createdBy: String? = null

): Parcelable
