/*
 * Turns stored yyyy-MM-dd strings, epoch-millisecond timestamps and Date objects into display or
 * CSV text, using the default locale and time zone. Each function builds its own SimpleDateFormat
 * per call, so no formatter is shared between threads, and on an exception it returns its input in
 * raw form.
 */
package com.garlezo.app.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateUtils {

    fun getTodayDate(): String {
        // Uses the same yyyy-MM-dd pattern that formatDate and formatFullDate parse, read in the
        // default time zone.
        return SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
    }

    fun formatDate(dateString: String): String {
        // When the text does not begin in the yyyy-MM-dd shape, parse throws and the catch returns
        // dateString unchanged. Parsing is lenient, so a month or day out of range rolls over into
        // a later date, and text after the day is ignored.
        return try {
            val inputFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val outputFormat = SimpleDateFormat("EEEE, MMMM d", Locale.getDefault())
            val date = inputFormat.parse(dateString) ?: Date()
            outputFormat.format(date)
        } catch (e: Exception) {
            dateString
        }
    }

    /**
     * Parses and falls back the same way as formatDate, and adds the year to the output.
     */
    fun formatFullDate(dateString: String): String {
        return try {
            val inputFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val outputFormat = SimpleDateFormat("EEEE, MMMM d, yyyy", Locale.getDefault())
            val date = inputFormat.parse(dateString) ?: Date()
            outputFormat.format(date)
        } catch (e: Exception) {
            dateString
        }
    }

    fun formatTime(timestamp: Long): String {
        return try {
            // Uses a 12-hour clock with the locale's AM/PM marker, reading the timestamp as epoch
            // milliseconds in the default time zone.
            val sdf = SimpleDateFormat("h:mm a", Locale.getDefault())
            sdf.format(Date(timestamp))
        } catch (e: Exception) {
            timestamp.toString()
        }
    }
    
    /**
     * Format date for CSV exports (dd/MM/yyyy)
     */
    fun formatDateForCSV(date: Date): String {
        return try {
            // Puts the day first with zero-padded numeric fields, unlike the month-name formats
            // above.
            SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(date)
        } catch (e: Exception) {
            date.toString()
        }
    }
    
    /**
     * Format date and time (dd/MM/yyyy HH:mm)
     */
    fun formatDateTime(date: Date): String {
        return try {
            // HH is the 24-hour clock, so afternoon hours show as 13 to 23 with no AM/PM marker.
            SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(date)
        } catch (e: Exception) {
            date.toString()
        }
    }
    
    /**
     * Format time for CSV exports (HH:mm:ss)
     */
    fun formatTimeForCSV(date: Date): String {
        return try {
            SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(date)
        } catch (e: Exception) {
            date.toString()
        }
    }

    /**
     * Format a Date to time string (h:mm a format)
     */
    fun formatTimeFromDate(date: Date): String {
        return try {
            val timeFormat = SimpleDateFormat("h:mm a", Locale.getDefault())
            timeFormat.format(date)
        } catch (e: Exception) {
            date.toString()
        }
    }
    
    /**
     * Format date and time with seconds (dd/MM/yyyy HH:mm:ss)
     */
    fun formatDateTimeWithSeconds(date: Date): String {
        return try {
            SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(date)
        } catch (e: Exception) {
            date.toString()
        }
    }
}
