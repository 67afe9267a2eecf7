package com.garlezo.app

import android.content.Context
import com.garlezo.app.utils.DateUtils
import java.util.Date

/**
 * Data class représentant une puce/étiquette scannée.
 * 
 * @property chipId L'identifiant unique de la puce scannée
 * @property timestamp La date et l'heure du scan
 * @property chipName Le nom optionnel associé à la puce
 * @property isManualEntry True si la puce a été saisie manuellement, false si scannée
 * @property comment Le commentaire de l'utilisateur sur la puce
 */
data class ScannedChip(
    val chipId: String,
    val timestamp: Date,
    val chipName: String? = null,
    val isManualEntry: Boolean = false,
    var comment: String = ""
) {
    /**
     * Décode l'identifiant de la puce.
     */
    fun decodeChipId(): ChipDecoding {
        return ChipDecoding.decode(chipId)
    }

    /**
     * Affiche l'heure du scan en format lisible.
     */
    fun getFormattedTime(): String {
        // Gives only the time of day, formatted by the same helper used for CSV.
        return DateUtils.formatTimeForCSV(timestamp)
    }
    
    /**
     * Affiche l'horodatage complet du scan en format lisible avec les secondes.
     */
    fun getFormattedTimestamp(): String {
        return DateUtils.formatDateTimeWithSeconds(timestamp)
    }
    
    /**
     * Affiche la date du scan en format lisible.
     */
    fun getFormattedDate(): String {
        // Gives only the date, formatted by the same CSV helper as getFormattedTime.
        return DateUtils.formatDateForCSV(timestamp)
    }
    
    /**
     * Affiche le nom de la puce ou son ID si aucun nom n'est défini.
     */
    fun getDisplayName(): String {
        // Only a null chipName falls back to chipId. An empty name is returned as it is.
        return chipName ?: chipId
    }
    
    /**
     * Retourne le type de source de la puce : "Scan" ou "Saisie manuelle"
     */
    fun getSourceType(): String {
        // These French labels are fixed whatever the device locale. getSourceTypeLabel gives the
        // localized label.
        return if (isManualEntry) "Saisie manuelle" else "Scan"
    }
    
    /**
     * Retourne le type de source de la puce traduit selon la locale actuelle.
     * @param context Le contexte pour accéder aux ressources localisées
     * @return Le label traduit correspondant au type de source
     */
    fun getSourceTypeLabel(context: Context): String {
        return if (isManualEntry) {
            context.getString(R.string.chip_source_manual)
        } else {
            context.getString(R.string.chip_source_scan)
        }
    }
}
