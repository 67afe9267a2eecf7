package com.garlezo.app

import android.content.Context
import android.content.SharedPreferences

/**
 * Gestionnaire centralisé des préférences utilisateur de l'application.
 * 
 * Cette classe encapsule l'accès aux SharedPreferences et fournit des méthodes
 * typées pour gérer les différentes préférences de l'application.
 * 
 * @param context Le contexte Android pour accéder aux SharedPreferences
 */
class PreferenceManager private constructor(context: Context) {
    
    /**
     * Every key lives in the file "garlezo_preferences". isGarlezoNameTaken scans the whole file, so
     * any other key that starts with "garlezo_name_" would be treated as a device name.
     */
    private val sharedPreferences: SharedPreferences = 
        context.getSharedPreferences("garlezo_preferences", Context.MODE_PRIVATE)
    
    companion object {
        // Préférences liées à la langue
        private const val KEY_SELECTED_LANGUAGE = "selected_language"
        const val DEFAULT_LANGUAGE = "fr"  // Français par défaut
        
        // Préférences liées au Garlezo sauvegardé
        private const val KEY_SAVED_GARLEZO_MAC = "saved_garlezo_mac_address"
        // The full key is this prefix plus the MAC address in upper case, so lookups do not depend
        // on the case of the MAC.
        private const val KEY_GARLEZO_NAME_PREFIX = "garlezo_name_"

        // Historique des adresses de tous les Garlezo connectés
        private const val KEY_KNOWN_DEVICES = "known_garlezo_devices"

        // Préférences liées aux puces scannées
        private const val KEY_LAST_SCANNED_CHIP = "last_scanned_chip"

        // Instance singleton
        @Volatile
        private var INSTANCE: PreferenceManager? = null
        
        /**
         * Obtient l'instance singleton du PreferenceManager.
         * 
         * @param context Le contexte Android
         * @return L'instance unique de PreferenceManager
         */
        fun getInstance(context: Context): PreferenceManager {
            // Double-checked locking. The @Volatile read skips the lock once an instance exists,
            // and the second check inside the lock stops two threads from each creating one.
            return INSTANCE ?: synchronized(this) {
                // The application context is kept instead of the caller's, so the singleton never
                // holds on to an Activity.
                INSTANCE ?: PreferenceManager(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }
    }
    
    /**
     * Sauvegarde la langue sélectionnée par l'utilisateur.
     * 
     * @param languageCode Le code de la langue (ex: "fr", "en")
     */
    fun saveLanguage(languageCode: String) {
        // apply() writes to disk in the background and returns at once. Later reads in this
        // process already see the new value.
        sharedPreferences.edit()
            .putString(KEY_SELECTED_LANGUAGE, languageCode)
            .apply()
    }
    
    /**
     * Récupère la langue sauvegardée par l'utilisateur.
     * 
     * @return Le code de la langue sauvegardée, ou la langue par défaut si aucune n'est sauvegardée
     */
    fun getSavedLanguage(): String {
        // getString is declared nullable, so the elvis operator guarantees a non-null language
        // code.
        return sharedPreferences.getString(KEY_SELECTED_LANGUAGE, DEFAULT_LANGUAGE) ?: DEFAULT_LANGUAGE
    }
    
    // ==================== Méthodes pour le Garlezo sauvegardé ====================
    
    /**
     * Sauvegarde l'adresse MAC du Garlezo.
     * 
     * @param macAddress L'adresse MAC du Garlezo à sauvegarder
     */
    fun saveGarlezoMacAddress(macAddress: String) {
        sharedPreferences.edit()
            .putString(KEY_SAVED_GARLEZO_MAC, macAddress)
            .apply()
    }
    
    /**
     * Récupère l'adresse MAC du Garlezo sauvegardé.
     * 
     * @return L'adresse MAC du Garlezo sauvegardé, ou null si aucun n'est sauvegardé
     */
    fun getSavedGarlezoMacAddress(): String? {
        return sharedPreferences.getString(KEY_SAVED_GARLEZO_MAC, null)
    }
    
    /**
     * Efface le Garlezo sauvegardé.
     */
    fun clearSavedGarlezo() {
        sharedPreferences.edit()
            .remove(KEY_SAVED_GARLEZO_MAC)
            .apply()
    }
    
    /**
     * Vérifie si un Garlezo est actuellement sauvegardé.
     * 
     * @return true si un Garlezo est sauvegardé, false sinon
     */
    fun hasSavedGarlezo(): Boolean {
        // An empty saved address counts the same as no saved device.
        return !getSavedGarlezoMacAddress().isNullOrEmpty()
    }

    // ==================== Méthodes pour les puces scannées ====================

    /**
     * Sauvegarde l'ID réel de la dernière puce scannée.
     *
     * @param chipId L'ID réel de la puce scannée
     */
    fun saveLastScannedChip(chipId: String) {
        sharedPreferences.edit()
            .putString(KEY_LAST_SCANNED_CHIP, chipId)
            .apply()
    }

    /**
     * Récupère l'ID de la dernière puce scannée.
     *
     * @return L'ID réel de la dernière puce scannée, ou null si aucune n'est sauvegardée
     */
    fun getLastScannedChip(): String? {
        return sharedPreferences.getString(KEY_LAST_SCANNED_CHIP, null)
    }

    /**
     * Efface l'ID de la dernière puce scannée.
     */
    fun clearLastScannedChip() {
        sharedPreferences.edit()
            .remove(KEY_LAST_SCANNED_CHIP)
            .apply()
    }

    // ==================== Méthodes pour la liste des Garlezo connus ====================

    /**
     * Ajoute une adresse MAC à la liste persistante des Garlezo connectés.
     * N'a aucun effet si l'adresse est déjà dans la liste.
     */
    fun addKnownDeviceAddress(address: String) {
        // The set is copied before it is changed. Adding an address that is already present leaves
        // the set as it was, but it is still written back.
        val current = getKnownDeviceAddresses().toMutableSet()
        current.add(address)
        sharedPreferences.edit().putStringSet(KEY_KNOWN_DEVICES, current).apply()
    }

    /**
     * Retourne l'ensemble des adresses MAC des Garlezo connectés au moins une fois.
     */
    fun getKnownDeviceAddresses(): Set<String> {
        // The set returned by getStringSet must not be modified, so callers get their own copy.
        return sharedPreferences.getStringSet(KEY_KNOWN_DEVICES, emptySet())?.toSet() ?: emptySet()
    }

    /**
     * Efface la liste persistante des Garlezo connectés.
     */
    fun clearKnownDeviceAddresses() {
        sharedPreferences.edit().remove(KEY_KNOWN_DEVICES).apply()
    }

    // ==================== Méthodes pour les noms des Garlezo ====================

    /**
     * Sauvegarde le nom d'un Garlezo pour une adresse MAC donnée.
     * 
     * @param macAddress L'adresse MAC du Garlezo
     * @param name Le nom personnalisé du Garlezo
     */
    fun saveGarlezoName(macAddress: String, name: String) {
        // The address is put in upper case here and in getGarlezoName, so both spellings of the same
        // MAC share one key.
        sharedPreferences.edit()
            .putString(KEY_GARLEZO_NAME_PREFIX + macAddress.uppercase(), name)
            .apply()
    }

    /**
     * Récupère le nom sauvegardé pour un Garlezo donné.
     *
     * @param macAddress L'adresse MAC du Garlezo
     * @return Le nom du Garlezo, ou null si aucun nom n'est sauvegardé
     */
    fun getGarlezoName(macAddress: String): String? {
        return sharedPreferences.getString(KEY_GARLEZO_NAME_PREFIX + macAddress.uppercase(), null)
    }

    /**
     * Vérifie si un nom est déjà utilisé par un autre Garlezo sauvegardé.
     * La comparaison est insensible à la casse et ignore les espaces en début/fin.
     *
     * @param name Le nom à vérifier
     * @param excludeMac Adresse MAC à exclure de la vérification (le Garlezo qu'on renomme)
     * @return true si un autre Garlezo porte déjà ce nom, false sinon
     */
    fun isGarlezoNameTaken(name: String, excludeMac: String? = null): Boolean {
        // For example, "  Salon " and "salon" both become "salon". A blank name is never reported
        // as taken.
        val normalizedName = name.trim().lowercase()
        if (normalizedName.isEmpty()) return false
        // Built the same way as the key in saveGarlezoName, so the device being renamed does not
        // match its own name.
        val excludeKey = excludeMac?.uppercase()?.let { KEY_GARLEZO_NAME_PREFIX + it }
        // Reads every preference. Values that are not strings cast to null and never match.
        return sharedPreferences.all.any { (key, value) ->
            key.startsWith(KEY_GARLEZO_NAME_PREFIX) &&
            key != excludeKey &&
            (value as? String)?.trim()?.lowercase() == normalizedName
        }
    }
}
