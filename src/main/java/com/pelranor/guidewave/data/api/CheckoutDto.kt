/*
 * Serializable checkout response mapping the snake_case JSON keys payment_id and checkout_url onto
 * camelCase properties.
 */
package com.pelranor.guidewave.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CheckoutDto(
    @SerialName("payment_id") val paymentId: Long,
    @SerialName("checkout_url") val checkoutUrl: String
)
