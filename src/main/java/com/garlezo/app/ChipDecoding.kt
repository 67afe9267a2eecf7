/*
 * Splits a chip code into four fixed-width fields (country code, retag, indicator and number) and
 * can render them as labelled French text. decode accepts only codes of exactly 15 characters and
 * returns an invalid result with all fields empty otherwise. getFormattedDecoding checks isValid
 * to choose between the labelled lines and a fixed invalid message.
 */
package com.garlezo.app

data class ChipDecoding(
    val countryCode: String,
    val retag: String,
    val indicator: String,
    val number: String,
    val isValid: Boolean
) {
    companion object {
        fun decode(chipId: String): ChipDecoding {
            // Un vrai code puce a toujours 15 caractères
            if (chipId.length != 15) {
                return ChipDecoding("", "", "", "", false)
            }

            return try {
                // The slices 0–3, 3–4, 4–10 and 10–15 give 3+1+6+5 = 15 characters, so every
                // character of a valid code lands in exactly one field.
                val countryCode = chipId.substring(0, 3)
                val retag = chipId.substring(3, 4)
                val indicator = chipId.substring(4, 10)
                val number = chipId.substring(10, 15)
                ChipDecoding(countryCode, retag, indicator, number, true)
            } catch (e: Exception) {
                ChipDecoding("", "", "", "", false)
            }
        }
    }

    fun getFormattedDecoding(): String {
        return if (isValid) {
            "Code pays: $countryCode\nRetag: $retag\nIndicatif: $indicator\nNuméro: $number"
        } else {
            "Code invalide"
        }
    }
}
