package com.garlezo.app

/**
 * Formats a map entry as its key, a newline, then its value.
 */
object RawScanLogEntryFormatter : (Map.Entry<String, String>) -> CharSequence {
    override fun invoke(entry: Map.Entry<String, String>): CharSequence {
        return "${entry.key}\n${entry.value}"
    }
}
