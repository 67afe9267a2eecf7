package com.garlezo.app

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList
import java.util.Locale

/**
 * Gestionnaire de localisation pour l'application
 */
object LanguageManager {

    // Langues supportées par l'application
    private val SUPPORTED_LANGUAGES = mapOf(
        "fr" to Locale("fr", "FR"),
        "en" to Locale("en", "US"),
        "es" to Locale("es", "ES"),
        "el" to Locale("el", "GR")
    )

    data class LanguageInfo(
        val code: String,
        val displayName: String
    )

    /**
     * Applique la langue sélectionnée à l'application
     * Langue inconnue : retombe sur le français
     */
    fun applyLanguage(context: Context, languageCode: String) {
        // Any code not in SUPPORTED_LANGUAGES, including an empty one, falls back to French.
        // getValue throws if the "fr" entry is ever removed.
        val locale = SUPPORTED_LANGUAGES[languageCode] ?: SUPPORTED_LANGUAGES.getValue("fr")

        // Mettre à jour la locale par défaut
        Locale.setDefault(locale)

        // Créer une nouvelle configuration
        val config = Configuration()

        // Définir la locale selon la version d'Android
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            config.setLocales(LocaleList(locale))
        } else {
            @Suppress("DEPRECATION")
            config.locale = locale
        }

        // Appliquer à la ressource globale
        context.resources.updateConfiguration(config, context.resources.displayMetrics)
    }

    /**
     * Applique la langue et recrée l'activité pour actualiser le contenu
     */
    fun applyLanguageAndRefreshActivity(activity: Activity, languageCode: String) {
        applyLanguage(activity, languageCode)
        // applyLanguage must come first. recreate() rebuilds the activity so views that are
        // already inflated pick up strings in the new locale.
        activity.recreate()
    }

    /**
     * Retourne la liste des langues disponibles avec leurs noms d'affichage
     */
    fun getAvailableLanguages(): List<LanguageInfo> {
        // Codes here must match the SUPPORTED_LANGUAGES keys. An unmatched code is applied as
        // French.
        return listOf(
            LanguageInfo("fr", "🇫🇷 Français"),
            LanguageInfo("en", "🇬🇧 English"),
            LanguageInfo("es", "🇪🇸 Español"),
            LanguageInfo("el", "🇬🇷 Ελληνικά")
        )
    }
}
