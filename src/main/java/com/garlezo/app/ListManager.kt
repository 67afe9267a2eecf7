/*
 * Keeps named chip lists in memory and persists them as one JSON string in private
 * SharedPreferences. A single ListManager is built per process and loads the stored lists once at
 * construction. Every mutating method finds a list by id, changes it, and rewrites the whole
 * collection only when the change succeeded (rename always rewrites). Read methods never write to
 * storage.
 */
package com.garlezo.app

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Locale

class ListManager private constructor(private val context: Context) {

    private val sharedPrefs: SharedPreferences = context.getSharedPreferences("chip_lists_prefs", Context.MODE_PRIVATE)
    private val gson: Gson = com.google.gson.GsonBuilder()
        .registerTypeAdapter(
            java.util.Date::class.java,
            RobustDateAdapter()
        )
        .create()
    /**
     * In-memory copy of all lists; storage is rewritten from it in full, so it is the source of
     * truth after loading.
     */
    private val chipLists = mutableListOf<ChipList>()


    companion object {
        @Volatile
        private var INSTANCE: ListManager? = null

        // Locale.getDefault() here is read once, when the companion object is first initialised,
        // so later locale changes are not reflected.
        internal val LEGACY_LOCALES: List<Locale> = listOf(
            Locale.getDefault(), Locale.US, Locale.FRANCE, Locale("es", "ES"), Locale("el", "GR")
        )

        /** Runs a list filter handed to [FilterPredicate]. */
        @JvmStatic
        fun testPredicate(predicate: (ChipList) -> Boolean, value: Any?): Boolean {
            // The cast throws if value is null or not a ChipList, before the predicate runs.
            return predicate(value as ChipList)
        }

        fun getInstance(context: Context): ListManager {
            // Double-checked locking: the volatile read skips the lock once set, and the second
            // check inside stops two threads from each building an instance. The application
            // context is kept so that no Activity is held for the process lifetime.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: ListManager(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    init {
        loadLists()
    }

    private fun loadLists() {
        // With nothing stored yet, the manager starts with no lists.
        val listsJson = sharedPrefs.getString("chip_lists", null) ?: return
        try {
            val type = object : TypeToken<List<ChipList>>() {}.type
            val loaded: List<ChipList> = gson.fromJson(listsJson, type)
            chipLists.clear()
            chipLists.addAll(loaded)
        } catch (e: Exception) {
            // Parsing failed: keep the raw data under a backup key so it can be recovered,
            // then start with an empty in-memory list.
            android.util.Log.e("ListManager", "Listes illisibles, sauvegarde conservée sous chip_lists_unreadable_backup", e)
            // The unreadable JSON is copied aside because the next save will overwrite the primary
            // key with the empty list.
            sharedPrefs.edit().putString("chip_lists_unreadable_backup", listsJson).apply()
            chipLists.clear()
        }
    }

    private fun saveLists() {
        try {
            val listsJson = gson.toJson(chipLists)
            // apply() writes asynchronously; a serialisation failure is only logged, so memory and
            // storage can then differ.
            sharedPrefs.edit().putString("chip_lists", listsJson).apply()
        } catch (e: Exception) {
            android.util.Log.e("ListManager", "Échec de la sauvegarde des listes", e)
        }
    }

    fun createList(name: String): ChipList {
        val newList = ChipList(name = name)
        chipLists.add(newList)
        saveLists()
        return newList
    }

    /**
     * Returns a snapshot, so callers cannot add or remove lists; the ChipList objects are still
     * shared.
     */
    fun getAllLists(): List<ChipList> = chipLists.toList()

    /**
     * Changes made directly to the returned object are not saved until some later mutating call
     * persists the collection.
     */
    fun getList(listId: String): ChipList? = chipLists.find { it.id == listId }

    fun addChipToList(listId: String, chipId: String): Boolean {
        val list = chipLists.find { it.id == listId } ?: return false
        val success = list.addChip(chipId)
        if (success) saveLists()
        return success
    }

    fun removeChipFromList(listId: String, chipId: String): Boolean {
        val list = chipLists.find { it.id == listId } ?: return false
        val success = list.removeChip(chipId)
        if (success) saveLists()
        return success
    }

    fun deleteList(listId: String): Boolean {
        // Removes every list with this id and reports whether at least one was removed.
        val removed = chipLists.removeIf(FilterPredicate(1) { list: ChipList -> list.id == listId })
        if (removed) saveLists()
        return removed
    }

    fun renameList(listId: String, newName: String): Boolean {
        val list = chipLists.find { it.id == listId } ?: return false
        list.name = newName
        list.lastModified = java.util.Date()
        saveLists()
        return true
    }

    fun containsChip(listId: String, chipId: String): Boolean {
        val list = chipLists.find { it.id == listId } ?: return false
        return list.containsChip(chipId)
    }

    fun addManualChipToList(listId: String, chipId: String): Boolean {
        val list = chipLists.find { it.id == listId } ?: return false
        val success = list.addManualChip(chipId)
        if (success) saveLists()
        return success
    }

    fun updateChipInList(listId: String, chip: ScannedChip): Boolean {
        val list = chipLists.find { it.id == listId } ?: return false
        val success = list.updateChip(chip)
        if (success) saveLists()
        return success
    }
}
