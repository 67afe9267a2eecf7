package com.garlezo.app

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Adaptateur Gson tolérant pour la lecture des dates.
 *
 * Formats gérés en lecture :
 *  1. Timestamp numérique → Long
 *  2. Chaîne ISO 8601 "yyyy-MM-dd'T'HH:mm:ss.SSSZ"
 *  3. Chaîne DateFormat MEDIUM/MEDIUM, multi-locale
 *
 * L'écriture utilise le format timestamp numérique.
 */
class RobustDateAdapter : TypeAdapter<Date>() {

    // Format ISO utilisé en lecture.
    // SimpleDateFormat n'étant pas thread-safe, ses accès sont synchronisés.
    private val isoFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)

    /**
     * Writes milliseconds since the epoch. read handles this as a NUMBER token, so written dates
     * read back unchanged.
     */
    override fun write(out: JsonWriter, value: Date?) {
        if (value == null) {
            out.nullValue()
        } else {
            out.value(value.time)
        }
    }

    override fun read(reader: JsonReader): Date? {
        // A token that is neither NUMBER nor NULL goes to nextString. For a token such as
        // BEGIN_OBJECT, nextString throws.
        return when (reader.peek()) {
            // Timestamp en millisecondes.
            JsonToken.NUMBER -> Date(reader.nextLong())
            JsonToken.NULL -> {
                reader.nextNull()
                null
            }
            else -> parseLegacy(reader.nextString())
        }
    }

    /** Lecture robuste d'une chaîne de date, tous formats confondus. */
    private fun parseLegacy(raw: String): Date {
        // Numérique encodé en chaîne.
        raw.toLongOrNull()?.let { return Date(it) }

        // Format ISO.
        runCatching { synchronized(isoFormat) { isoFormat.parse(raw) } }
            .getOrNull()
            ?.let { return it }

        // Format DateFormat MEDIUM/MEDIUM dans chacune des locales connues.
        for (locale in ListManager.LEGACY_LOCALES) {
            // A new formatter is made for each locale. The first locale in LEGACY_LOCALES that
            // parses the string wins, so their order matters.
            val format = DateFormat.getDateTimeInstance(
                DateFormat.MEDIUM, DateFormat.MEDIUM, locale
            )
            try {
                format.parse(raw)?.let { return it }
            } catch (e: ParseException) {
                // Locale suivante.
            }
        }

        // Reached only when no numeric, ISO or locale format matched. The error offset is always
        // 0.
        throw ParseException("Date illisible : $raw", 0)
    }
}
