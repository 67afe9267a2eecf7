/*
 * Shows the saved chip lists in a RecyclerView and lets the user open, create or delete one.
 * onCreate applies the stored language before inflating the layout, then wires the adapter and
 * buttons and loads the lists; onResume reloads them each time the screen comes back into view.
 * Button and dialog clicks go to listener objects built with this activity and an integer
 * selector. The companion's static methods can reach private members such as listManager and
 * loadLists. Every create or delete is followed by loadLists, so the rows and the empty-state view
 * stay in step with storage.
 */
package com.garlezo.app

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class ListActivity : AppCompatActivity() {

    private lateinit var listManager: ListManager
    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyStateLayout: View
    private lateinit var adapter: ChipListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // CRITIQUE : Appliquer la langue sauvegardée AVANT de charger le layout
        val preferenceManager = PreferenceManager.getInstance(this)
        // The same locale then also serves the later getString calls in dialogs and toasts; an
        // unknown saved code falls back to French inside applyLanguage.
        val savedLanguage = preferenceManager.getSavedLanguage()
        LanguageManager.applyLanguage(this, savedLanguage)

        setContentView(R.layout.activity_list)

        // Must be assigned before loadLists, which reads it right after, as do the delete and
        // create paths.
        listManager = ListManager.getInstance(this)
        setupUI()
        loadLists()
    }

    override fun onResume() {
        super.onResume()
        // On first launch onResume follows onCreate, so the lists are loaded twice.
        loadLists() // Recharger à chaque retour
    }

    private fun setupUI() {
        recyclerView = findViewById(R.id.recyclerViewLists)
        emptyStateLayout = findViewById(R.id.layoutEmptyState)

        // Configuration de la RecyclerView
        adapter = ChipListAdapter(
            onListClick = { list ->
                openListDetail(list)
            },
            onDeleteClick = { list ->
                showDeleteConfirmation(list)
            }
        )

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        // Bouton créer liste
        findViewById<View>(R.id.buttonCreateList).setOnClickListener(ListActivityClickListener(this, 0))

        // Bouton retour
        findViewById<View>(R.id.buttonBack).setOnClickListener(ListActivityClickListener(this, 1))
    }

    /**
     * Exactly one of the two views is shown: with zero lists the RecyclerView is GONE and the
     * empty-state layout is VISIBLE; with one or more it is the reverse.
     */
    private fun loadLists() {
        val lists = listManager.getAllLists()
        adapter.updateLists(lists)

        if (lists.isEmpty()) {
            recyclerView.visibility = View.GONE
            emptyStateLayout.visibility = View.VISIBLE
        } else {
            recyclerView.visibility = View.VISIBLE
            emptyStateLayout.visibility = View.GONE
        }
    }

    private fun showCreateListDialog() {
        // Built in code and handed to the positive-button listener, which reads the typed name
        // from it when the user confirms.
        val editText = EditText(this).apply {
            hint = getString(R.string.list_name_hint)
        }

        AlertDialog.Builder(this).apply {
            setTitle(getString(R.string.create_list_dialog_title))
            setMessage(getString(R.string.create_list_dialog_message))
            setView(editText)

            setPositiveButton(getString(R.string.button_create), DialogClickListener(editText, this@ListActivity, 2))

            // A null listener means Cancel just dismisses the dialog without touching the data.
            setNegativeButton(getString(R.string.button_cancel), null)

            show()
        }
    }

    private fun openListDetail(list: ChipList) {
        val intent = Intent(this, ListDetailActivity::class.java).apply {
            // Only the list id travels to the detail screen, not the ChipList object.
            putExtra("list_id", list.id)
        }
        startActivity(intent)
    }

    private fun showDeleteConfirmation(list: ChipList) {
        AlertDialog.Builder(this).apply {
            setTitle(getString(R.string.delete_list_dialog_title))
            setMessage(getString(R.string.delete_list_dialog_message, list.name))

            // This listener is built from the activity, the list to remove and the selector 1; the
            // create dialog uses a different constructor with selector 2.
            setPositiveButton(getString(R.string.button_delete), DialogClickListener(this@ListActivity, list, 1))

            setNegativeButton(getString(R.string.button_cancel), null)

            show()
        }
    }

    private fun deleteList(list: ChipList) {
        // The Boolean result decides the outcome: on false the screen is not reloaded and only an
        // error toast appears.
        if (listManager.deleteList(list.id)) {
            loadLists()
            Toast.makeText(this, getString(R.string.list_deleted, list.name), Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, getString(R.string.deletion_error), Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        @JvmStatic
        fun onCreateButtonClick(activity: ListActivity, view: View) {
            // The view argument is unused; the activity is passed explicitly because these are
            // static methods.
            activity.showCreateListDialog()
        }

        @JvmStatic
        fun onBackButtonClick(activity: ListActivity, view: View) {
            activity.finish()
        }

        @JvmStatic
        fun onCreateConfirmed(editText: EditText, activity: ListActivity, dialog: DialogInterface, which: Int) {
            // Surrounding spaces are dropped, so an input of only spaces becomes empty and creates
            // no list, though the dialog still closes.
            val listName = editText.text.toString().trim()
            if (listName.isNotEmpty()) {
                activity.listManager.createList(listName)
                activity.loadLists()
                Toast.makeText(activity, activity.getString(R.string.list_created, listName), Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(activity, activity.getString(R.string.empty_list_name), Toast.LENGTH_SHORT).show()
            }
        }

        @JvmStatic
        fun onDeleteConfirmed(activity: ListActivity, list: ChipList, dialog: DialogInterface, which: Int) {
            activity.deleteList(list)
        }
    }

    // Adapter pour la RecyclerView
    class ChipListAdapter(
        private val onListClick: (ChipList) -> Unit,
        private val onDeleteClick: (ChipList) -> Unit
    ) : RecyclerView.Adapter<ChipListAdapter.ViewHolder>() {

        /**
         * Starts empty, so getItemCount returns 0 until the first updateLists.
         */
        private var lists = listOf<ChipList>()

        fun updateLists(newLists: List<ChipList>) {
            lists = newLists
            // Rebinds every visible row, since the whole list is swapped at once.
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_chip_list, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Views are recycled, so bind sets new listeners every time; a click always acts on
            // the list now shown in that row.
            holder.bind(lists[position], onListClick, onDeleteClick)
        }

        override fun getItemCount() = lists.size

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * Child views are looked up once per holder, not on every bind.
             */
            private val textViewListName: TextView = itemView.findViewById(R.id.textViewListName)
            private val textViewChipCount: TextView = itemView.findViewById(R.id.textViewChipCount)
            private val textViewCreatedDate: TextView = itemView.findViewById(R.id.textViewCreatedDate)
            private val textViewLastModified: TextView = itemView.findViewById(R.id.textViewLastModified)
            private val buttonDelete: View = itemView.findViewById(R.id.buttonDeleteList)

            fun bind(
                list: ChipList,
                onListClick: (ChipList) -> Unit,
                onDeleteClick: (ChipList) -> Unit
            ) {
                textViewListName.text = list.name
                // chipCount fills the number in loop_count_format, and the modified date is placed
                // in modified_format below.
                textViewChipCount.text = itemView.context.getString(R.string.loop_count_format, list.chipCount)
                textViewCreatedDate.text = list.formattedCreationDate
                textViewLastModified.text = itemView.context.getString(R.string.modified_format, list.formattedLastModified)

                // Clic sur l'item
                itemView.setOnClickListener(ChipListClickListener(onListClick, list, 0))

                // Clic sur le bouton supprimer
                buttonDelete.setOnClickListener(ChipListClickListener(onDeleteClick, list, 1))
            }

            companion object {
                @JvmStatic
                fun dispatchListClick(onListClick: (ChipList) -> Unit, list: ChipList, view: View) {
                    // Both dispatch methods only forward the list to the callback given by the
                    // activity; the clicked view is ignored.
                    onListClick(list)
                }

                @JvmStatic
                fun dispatchDeleteClick(onDeleteClick: (ChipList) -> Unit, list: ChipList, view: View) {
                    onDeleteClick(list)
                }
            }
        }
    }
}
