/*
 * Holds one user record from JSON, with Gson mapping each field by the key in its @SerializedName
 * rather than by the Kotlin property name, and with Java serialization available through
 * Serializable.
 */
package com.galrelix.pojos

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Since every parameter defaults to an empty string, Kotlin also emits a no-argument constructor,
 * so Gson leaves any key absent from the JSON as "" rather than null. All values, including
 * balance, threshold and due, are held as text, so callers must parse any numbers themselves. The
 * JSON key "package" is bound to the property Packages.
 */
data class User(
    @SerializedName("role") val role: String = "",
    @SerializedName("brand_parent") val brandParent: String = "",
    @SerializedName("created_at") val createdAt: String = "",
    @SerializedName("threshold") val threshold: String = "",
    @SerializedName("password") val password: String = "",
    @SerializedName("activation_key") val activationKey: String = "",
    @SerializedName("pin") val pin: String = "",
    @SerializedName("balance") val balance: String = "",
    @SerializedName("updated_at") val updatedAt: String = "",
    @SerializedName("id") val id: String = "",
    @SerializedName("api") val api: String = "",
    @SerializedName("remember_token") val rememberToken: String = "",
    @SerializedName("brand") val brand: String = "",
    @SerializedName("email") val email: String = "",
    @SerializedName("image") val image: String = "",
    @SerializedName("address") val address: String = "",
    @SerializedName("package") val Packages: String = "",
    @SerializedName("security_pin") val securityPin: String = "",
    @SerializedName("mobile") val mobile: String = "",
    @SerializedName("otp") val otp: String = "",
    @SerializedName("shop_name") val shopName: String = "",
    @SerializedName("created_by") val createdBy: String = "",
    @SerializedName("tocken") val tocken: String = "",
    @SerializedName("social_id") val socialId: String = "",
    @SerializedName("isnewpassword") val isnewpassword: String = "",
    @SerializedName("name") val name: String = "",
    @SerializedName("verification_code") val verificationCode: String = "",
    @SerializedName("username") val username: String = "",
    @SerializedName("status") val status: String = "",
    @SerializedName("due") val due: String = ""
) : Serializable
