/*
 * Holds a named, dated list of scanned chips, keeps chip IDs unique within it, and exports it as
 * CSV. Every change goes through the private mutable list, and each add, remove or update that
 * succeeds refreshes lastModified. The public chips property returns a copy instead. toCsvString
 * writes an accent-free title line and a header, then one row per chip; the decoded columns stay
 * empty when decoding marks the code invalid.
 */
package com.garlezo.app

import com.garlezo.app.utils.DateUtils
import java.text.Normalizer
import java.util.Date
import java.util.UUID

data class ChipList(
    val id: String = UUID.randomUUID().toString(),
    var name: String,
    val createdAt: Date = Date(),
    var lastModified: Date = Date(),
    private val _chips: MutableList<ScannedChip> = mutableListOf()
) {
    /**
     * toList builds a new list, so callers cannot modify the internal list through it, and later
     * edits to the chip list do not show up in it.
     */
    val chips: List<ScannedChip>
        get() = _chips.toList()

    val chipCount: Int
        get() = _chips.size

    val formattedCreationDate: String
        get() = DateUtils.formatDateTime(createdAt)

    val formattedLastModified: String
        get() = DateUtils.formatDateTime(lastModified)

    /**
     * A chipId that is already present is rejected with false and leaves lastModified unchanged.
     */
    fun addChip(chipId: String): Boolean {
        // Vérifier si la puce n'est pas déjà dans la liste
        if (_chips.any { it.chipId == chipId }) {
            return false
        }

        val newChip = ScannedChip(chipId, Date(), isManualEntry = false)
        _chips.add(newChip)
        lastModified = Date()
        return true
    }

    /**
     * Follows the same duplicate rule as addChip, but marks the new chip as a manual entry.
     */
    fun addManualChip(chipId: String): Boolean {
        // Vérifier si la puce n'est pas déjà dans la liste
        if (_chips.any { it.chipId == chipId }) {
            return false
        }

        val newChip = ScannedChip(chipId, Date(), isManualEntry = true)
        _chips.add(newChip)
        lastModified = Date()
        return true
    }

    fun containsChip(chipId: String): Boolean {
        return _chips.any { it.chipId == chipId }
    }

    fun removeChip(chipId: String): Boolean {
        // removeIf reports whether any chip with this ID was dropped, and lastModified is touched
        // only in that case.
        val removed = _chips.removeIf(FilterPredicate(0) { chip: ScannedChip -> chip.chipId == chipId })
        if (removed) {
            lastModified = Date()
        }
        return removed
    }

    fun updateChip(updatedChip: ScannedChip): Boolean {
        // Matching is by chipId. The whole entry is replaced in place and keeps its position,
        // while an unknown ID changes nothing and returns false.
        val index = _chips.indexOfFirst { it.chipId == updatedChip.chipId }
        if (index != -1) {
            _chips[index] = updatedChip
            lastModified = Date()
            return true
        }
        return false
    }

    companion object {
        /** Runs a chip filter handed to [FilterPredicate]. */
        @JvmStatic
        fun invokePredicate(predicate: (ScannedChip) -> Boolean, value: Any?): Boolean {
            return predicate(value as ScannedChip)
        }
    }

    private fun removeAccents(text: String): String {
        // NFD splits an accented letter into its base letter plus combining marks, which the
        // pattern then deletes, so "Élevage" becomes "Elevage".
        val normalized = Normalizer.normalize(text, Normalizer.Form.NFD)
        val pattern = "[\\p{InCombiningDiacriticalMarks}]".toPattern()
        return pattern.matcher(normalized).replaceAll("")
    }

    fun toCsvString(): String {
        val builder = StringBuilder()

        // Title line with accents removed: NomListe-Date-Lecteur de boucles Garlezo-Occion
        val fileName = removeAccents(name)
        val formattedDate = DateUtils.formatDateForCSV(createdAt)
        builder.append("$fileName-$formattedDate-Lecteur de boucles Garlezo-Occion\n\n")

        // CSV header with chip details
        builder.append("Code_Complet,Type,Date,Heure,Code_Pays,Retag,Indicatif,Numero,Commentaire\n")

        // Chips with details
        _chips.joinTo(builder, separator = "\n") { chip ->
            val decoding = chip.decodeChipId()
            // An invalid code, such as one that is not 15 characters long, leaves these four
            // columns empty, so every row still has nine fields.
            val countryCode = if (decoding.isValid) decoding.countryCode else ""
            val retag = if (decoding.isValid) decoding.retag else ""
            val indicator = if (decoding.isValid) decoding.indicator else ""
            val number = if (decoding.isValid) decoding.number else ""
            
            // Source type: manual or automatic (no accents)
            val sourceType = removeAccents(chip.getSourceType())

            // Escape comment for CSV (text in quotes, no accents) - same function as filename
            val escapedComment = removeAccents(chip.comment.replace("\"", "\"\""))

            "${chip.chipId},$sourceType,${chip.getFormattedDate()},${chip.getFormattedTime()},$countryCode,$retag,$indicator,$number,\"$escapedComment\""
        }

        return builder.toString()
    }
}
