/*
 * Holds one fund transaction record as read from or written to JSON with Gson, where each
 * @SerializedName maps a snake_case key onto a camelCase property. Every property is a String that
 * defaults to empty.
 */
package com.galrelix.pojos

import com.google.gson.annotations.SerializedName

/**
 * Because every parameter has a default, Kotlin also generates a no-argument constructor, so Gson
 * leaves a property empty when its key is absent. Amounts and balances are kept as text, so any
 * arithmetic must parse them first.
 */
data class Fund(
    @SerializedName("transaction_id")val transactionId: String ="",
    @SerializedName("after_balance")val afterBalance: String="",
    @SerializedName("brand_transaction")val brandTransaction: String="",
    @SerializedName("amount")val amount: String="",
    @SerializedName("name")val name: String="",
    @SerializedName("description")val description: String="",
    @SerializedName("created_at")val createdAt: String="",
    @SerializedName("previous_balance")val previousBalance: String="",
    @SerializedName("type")val type: String="",
    @SerializedName("transaction_type")val transactionType: String="",
    @SerializedName("created_by")val createdBy: String="",
    @SerializedName("received_from")val receivedFrom: String="",
    @SerializedName("updated_at")val updatedAt: String="",
    @SerializedName("id")val id: String="",
    @SerializedName("admin_transaction")val adminTransaction: String="",
    @SerializedName("credit")val credit: String="",
    @SerializedName("transaction_category")val transactionCategory: String="",
    @SerializedName("brand")val brand: String="",
    @SerializedName("user")val user: String="",
    @SerializedName("cleared")val cleared: String="",
    @SerializedName("deposited_from")val depositedFrom: String="",
    @SerializedName("status")val status: String="",
)
