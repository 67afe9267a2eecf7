/*
 * Robolectric tests that drive ListActivity and ListDetailActivity through their views and
 * dialogs. They check the toasts shown and what ListManager stores afterwards. They also cover CSV
 * export through the document picker and through the share chooser, chips scanned by a connected
 * reader while a list is open, and lists that survive a new ListManager. Each test starts from
 * freshApp().
 */
package com.garlezo.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Vibrator
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garlezo.app.TestSupport.NEGATIVE
import com.garlezo.app.TestSupport.POSITIVE
import com.garlezo.app.TestSupport.app
import com.garlezo.app.TestSupport.click
import com.garlezo.app.TestSupport.connectedMain
import com.garlezo.app.TestSupport.dialog
import com.garlezo.app.TestSupport.freshApp
import com.garlezo.app.TestSupport.idle
import com.garlezo.app.TestSupport.input
import com.garlezo.app.TestSupport.startedFor
import com.garlezo.app.TestSupport.tap
import com.garlezo.app.TestSupport.text
import com.garlezo.app.TestSupport.toast
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToneGenerator
import stubs.GarlezoReaderStandIn
import java.io.File
import java.util.Date

/** The lists screen, the list detail screen, CSV export and storage. */
@RunWith(RobolectricTestRunner::class)
class ListScreensTest {
    /**
     * A getter, so every use calls getInstance again and never keeps an instance from before
     * freshApp.
     */
    private val lists get() = ListManager.getInstance(app)

    @Before
    fun setUp() = freshApp()

    /**
     * A RecyclerView creates no child rows until it is measured and laid out. A 2000-pixel-high
     * layout leaves room for the few rows used here, so getChildAt(i) is row i.
     */
    private fun rows(activity: android.app.Activity, id: Int): RecyclerView =
        activity.findViewById<RecyclerView>(id).apply { measure(0, 0); layout(0, 0, 320, 2000) }

    /**
     * Opens the detail screen for one list, passing its id as the list_id extra, and runs the
     * activity through setup().
     */
    private fun detail(list: ChipList): ListDetailActivity =
        Robolectric.buildActivity(ListDetailActivity::class.java, Intent(app, ListDetailActivity::class.java).putExtra("list_id", list.id)).setup().get()

    /** A list with two scanned chips and a manual one, the manual one commented; oldest first. */
    private fun sheepList(): ChipList {
        val list = lists.createList("Brebis")
        lists.addChipToList(list.id, "250269604000001")
        lists.addChipToList(list.id, "250269604000002")
        lists.addManualChipToList(list.id, "250269604000003")
        // Timestamps become 1,000,000 ms times (index + 1): chip 0 at 1,000,000 is oldest and the
        // manual chip at 3,000,000 is newest. Only index 2 gets the comment "boiteuse".
        list.chips.forEachIndexed { i, chip ->
            lists.updateChipInList(list.id, chip.copy(timestamp = Date(1_000_000L * (i + 1)), comment = if (i == 2) "boiteuse" else ""))
        }
        return list
    }

    @Test
    fun createOpenAndDeleteLists() {
        val screen = Robolectric.buildActivity(ListActivity::class.java).setup().get()
        // With no lists yet, the empty-state layout is visible.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.layoutEmptyState).visibility)
        screen.findViewById<View>(R.id.buttonCreateList).tap()
        // A name of only spaces is refused with the empty_list_name toast. The next name, " Brebis
        // ", is trimmed before it is used, as the toast and the row show.
        input(dialog()).setText("   ")
        click(dialog(), POSITIVE)
        assertEquals(screen.getString(R.string.empty_list_name), toast())
        screen.findViewById<View>(R.id.buttonCreateList).tap()
        input(dialog()).setText(" Brebis ")
        click(dialog(), POSITIVE)
        assertEquals("Liste « Brebis » créée", toast())
        assertEquals(View.GONE, screen.findViewById<View>(R.id.layoutEmptyState).visibility)
        val row = rows(screen, R.id.recyclerViewLists).getChildAt(0)
        val list = lists.getAllLists().single()
        assertEquals("Brebis", row.findViewById<TextView>(R.id.textViewListName).text.toString())
        // The row shows the count as "0 boucles" and puts "Modifiée le " before the last-modified
        // date.
        assertEquals("0 boucles", row.findViewById<TextView>(R.id.textViewChipCount).text.toString())
        assertEquals(list.formattedCreationDate, row.findViewById<TextView>(R.id.textViewCreatedDate).text.toString())
        assertEquals("Modifiée le ${list.formattedLastModified}", row.findViewById<TextView>(R.id.textViewLastModified).text.toString())

        // Tapping the row opens the detail screen with the list's id as list_id.
        row.tap()
        val open = shadowOf(screen).nextStartedActivity
        assertEquals(list.id, open.getStringExtra("list_id"))

        // Delete asks first: NEGATIVE keeps the list, and POSITIVE removes it and brings back the
        // empty state.
        row.findViewById<View>(R.id.buttonDeleteList).tap()
        click(dialog(), NEGATIVE)
        assertEquals(1, lists.getAllLists().size)
        row.findViewById<View>(R.id.buttonDeleteList).tap()
        click(dialog(), POSITIVE)
        assertEquals("Liste « Brebis » supprimée", toast())
        assertTrue(lists.getAllLists().isEmpty())
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.layoutEmptyState).visibility)

        screen.findViewById<View>(R.id.buttonBack).tap()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun detailShowsHeaderStatsAndChipsNewestFirstAndSearches() {
        val screen = detail(sheepList())
        assertEquals("Brebis", text(screen, R.id.textViewListName))
        assertEquals("3 boucles", text(screen, R.id.textViewChipCount))
        // Stats read "shown sur total · scanned · manual": all 3 are shown, the 2 chips from
        // addChipToList count as scanned and the 1 from addManualChipToList as manual.
        assertEquals("3 sur 3 · 2 scannées · 1 manuelles", text(screen, R.id.textViewStats))
        val chips = rows(screen, R.id.recyclerViewChips)
        // Rows are newest first, so the manual chip comes first, with the manual-entry prefix and
        // the comment icon; the oldest scanned chip is row 2.
        val first = chips.getChildAt(0)
        assertEquals("Puce 250269604000003", first.findViewById<TextView>(R.id.textViewChipId).text.toString())
        assertTrue(first.findViewById<TextView>(R.id.textViewTimestamp).text.startsWith("Saisie manuelle · "))
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.iconCommented).visibility)
        assertEquals(View.GONE, chips.getChildAt(1).findViewById<View>(R.id.iconCommented).visibility)
        assertEquals("Puce 250269604000001", chips.getChildAt(2).findViewById<TextView>(R.id.textViewChipId).text.toString())

        val search = screen.findViewById<EditText>(R.id.editTextSearch)
        // Each query is typed with spaces around it, so the search trims it. "0002" matches a chip
        // id, "boit" the comment, and "Scan" the two scanned chips. "Boit" matches nothing, so
        // this comment match depends on case.
        for ((query, stats) in listOf("0002" to "1 sur 3 · 1 scannées · 0 manuelles", "boit" to "1 sur 3 · 0 scannées · 1 manuelles",
                "Scan" to "2 sur 3 · 2 scannées · 0 manuelles", "Boit" to "0 sur 3 · 0 scannées · 0 manuelles")) {
            search.setText(" $query ")
            assertEquals(query, stats, text(screen, R.id.textViewStats))
        }
        // When nothing matches, the empty-chips layout shows.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.layoutEmptyChips).visibility)
    }

    @Test
    fun renameAList() {
        val list = lists.createList("Brebis")
        val screen = detail(list)
        // A blank name and the unchanged name are both dropped without a toast; only a real change
        // renames the list and saves it.
        for (name in listOf("  ", "Brebis")) {
            screen.findViewById<View>(R.id.textViewListName).tap()
            input(dialog()).setText(name)
            click(dialog(), POSITIVE)
            assertNull(toast())
        }
        screen.findViewById<View>(R.id.textViewListName).tap()
        input(dialog()).setText("Agneaux")
        click(dialog(), POSITIVE)
        assertEquals(screen.getString(R.string.list_renamed), toast())
        assertEquals("Agneaux", text(screen, R.id.textViewListName))
        assertEquals("Agneaux", lists.getList(list.id)!!.name)
    }

    @Test
    fun addAChipByHand() {
        val list = sheepList()
        val screen = detail(list)
        // fill opens the manual-entry dialog and types up to four parts, in order: country code,
        // retag, indicator, number.
        fun fill(vararg parts: String) {
            screen.findViewById<View>(R.id.buttonAddManualHeader).tap()
            val d = dialog()
            listOf(R.id.editTextCountryCode, R.id.editTextRetag, R.id.editTextIndicator, R.id.editTextNumber).zip(parts)
                .forEach { (id, part) -> d.findViewById<EditText>(id)!!.setText(part) }
        }
        screen.findViewById<View>(R.id.buttonAddManualHeader).tap()
        val country = dialog().findViewById<EditText>(R.id.editTextCountryCode)!!
        // Three digits in the country field move focus on to the retag field, and the preview
        // shows the code typed so far.
        country.requestFocus()
        country.setText("250")
        assertTrue(dialog().findViewById<EditText>(R.id.editTextRetag)!!.isFocused)
        assertEquals("250", dialog().findViewById<TextView>(R.id.textViewPreview)!!.text.toString())
        click(dialog(), NEGATIVE)

        // The indicator here has five digits, so the joined code has 3+1+5+5 = 14 characters and
        // is refused as invalid_code; with six digits it has 15.
        fill("250", "2", "69604", "00004")
        assertEquals("25026960400004", dialog().findViewById<TextView>(R.id.textViewPreview)!!.text.toString())
        click(dialog(), POSITIVE)
        assertEquals(screen.getString(R.string.invalid_code), toast())
        // 250269604000003 is already in the list as the manual chip, so it is refused as a
        // duplicate; 000004 is new and is stored as a manual entry.
        fill("250", "2", "696040", "00003")
        click(dialog(), POSITIVE)
        assertEquals(screen.getString(R.string.chip_already_exists), toast())
        fill("250", "2", "696040", "00004")
        click(dialog(), POSITIVE)
        assertEquals(screen.getString(R.string.chip_added_manually), toast())
        assertTrue(lists.getList(list.id)!!.chips.single { it.chipId == "250269604000004" }.isManualEntry)
    }

    @Test
    fun addTheLastScannedChip() {
        val list = sheepList()
        val prefs = PreferenceManager.getInstance(app)
        // A saved last chip that is already in the list keeps the add button hidden.
        prefs.saveLastScannedChip("250269604000001")
        val screen = detail(list)
        val button = screen.findViewById<View>(R.id.buttonAddLastScanned)
        assertEquals(View.GONE, button.visibility)
        prefs.saveLastScannedChip("250269604000009")
        // Resetting the search text makes the screen check the saved chip again; 000009 is not in
        // the list, so the button appears.
        screen.findViewById<EditText>(R.id.editTextSearch).setText("")
        assertEquals(View.VISIBLE, button.visibility)
        // Adding the chip clears the saved last chip and hides the button again.
        button.tap()
        assertEquals(screen.getString(R.string.last_scanned_added), toast())
        assertTrue(lists.containsChip(list.id, "250269604000009"))
        assertNull(prefs.getLastScannedChip())
        assertEquals(View.GONE, button.visibility)
    }

    @Test
    fun chipDetailDecodesEditsAndDeletes() {
        val list = sheepList()
        lists.addChipToList(list.id, "ABC")
        // "ABC" gets timestamp 0, so it becomes the oldest chip and the last of four rows.
        lists.updateChipInList(list.id, lists.getList(list.id)!!.chips.last().copy(timestamp = Date(0)))
        val screen = detail(list)
        val chips = rows(screen, R.id.recyclerViewChips)
        // Row 1 is 250269604000002; the dialog splits it 3+1+6+5 into country, retag, indicator
        // and number.
        chips.getChildAt(1).tap()
        var d = dialog()
        assertEquals("250269604000002", d.findViewById<TextView>(R.id.textViewChipCode)!!.text.toString())
        assertEquals("Scan", d.findViewById<TextView>(R.id.textViewScanType)!!.text.toString())
        assertEquals(listOf("250", "2", "696040", "00002"), listOf(R.id.textViewCountryCode, R.id.textViewRetag, R.id.textViewIndicator, R.id.textViewNumber)
            .map { d.findViewById<TextView>(it)!!.text.toString() })
        // Save stores the comment in the list and closes the dialog.
        d.findViewById<EditText>(R.id.editTextComment)!!.setText("agnelle")
        d.findViewById<View>(R.id.buttonSave)!!.tap()
        assertEquals(screen.getString(R.string.chip_saved), toast())
        assertEquals("agnelle", lists.getList(list.id)!!.chips.single { it.chipId == "250269604000002" }.comment)
        assertFalse(d.isShowing)

        // Row 3 is "ABC", which cannot be split, so its fields show N/A. Delete closes the detail
        // dialog and opens a confirmation; POSITIVE removes the chip.
        rows(screen, R.id.recyclerViewChips).getChildAt(3).tap()
        d = dialog()
        assertEquals("N/A", d.findViewById<TextView>(R.id.textViewCountryCode)!!.text.toString())
        d.findViewById<View>(R.id.buttonDelete)!!.tap()
        assertFalse(d.isShowing)
        click(dialog(), POSITIVE)
        assertEquals(screen.getString(R.string.chip_deleted), toast())
        assertFalse(lists.containsChip(list.id, "ABC"))
    }

    @Test
    fun chipsScannedWhileTheListIsOpenAreAddedAndDuplicatesBuzz() {
        val reader = GarlezoReaderStandIn()
        connectedMain(reader)
        val list = sheepList()
        val screen = detail(list)
        // A new chip scanned by the reader while the detail screen is open is added to the list,
        // and the count updates.
        reader.scanChip("250269604000010")
        idle()
        assertTrue(lists.containsChip(list.id, "250269604000010"))
        assertEquals("4 boucles", text(screen, R.id.textViewChipCount))

        // A chip already in the list is not added again. The screen toasts and vibrates, and after
        // 300 ms two tones have played.
        reader.scanChip("250269604000001")
        assertEquals("La boucle 250269604000001 est déjà dans la liste", toast())
        val vibrator = shadowOf(app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        assertTrue(vibrator.isVibrating)
        idle(300)
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size)
    }

    @Test
    fun scannerToggleFromTheListAndTheNotConnectedCase() {
        val list = sheepList()
        var screen = detail(list)
        // With no reader connected, the scanner button toasts and starts MainActivity.
        screen.findViewById<View>(R.id.buttonScanner).tap()
        assertEquals(screen.getString(R.string.garlezo_not_connected_for_scan), toast())
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)

        val reader = GarlezoReaderStandIn()
        connectedMain(reader)
        screen = detail(list)
        // Time passes after the screen opens and after each tap before the state is checked; the
        // first tap turns reading on, the second turns it off.
        idle(1500)
        screen.findViewById<View>(R.id.buttonScanner).tap()
        idle(1000)
        assertTrue(reader.reading)
        assertTrue(screen.isScannerOn)
        screen.findViewById<View>(R.id.buttonScanner).tap()
        idle(1000)
        assertFalse(reader.reading)
        assertFalse(screen.isScannerOn)
    }

    @Test
    fun csvIsSavedToTheChosenDocumentOrShared() {
        val empty = detail(lists.createList("Vide"))
        // For an empty list, export only toasts csv_empty_list.
        empty.findViewById<View>(R.id.buttonExport).tap()
        assertEquals(empty.getString(R.string.csv_empty_list), toast())

        val list = sheepList()
        val screen = detail(list)
        screen.findViewById<View>(R.id.buttonExport).tap()
        // POSITIVE in the export dialog saves to a document. It fires ACTION_CREATE_DOCUMENT, with
        // a title that starts with the list name and an underscore.
        click(dialog(), POSITIVE)
        val picker = startedFor(screen, Intent.ACTION_CREATE_DOCUMENT)
        assertTrue(picker.getStringExtra(Intent.EXTRA_TITLE)!!.startsWith("Brebis_"))
        val target = File.createTempFile("export", ".csv")
        // Returning a file URI from the picker writes the list's toCsvString into that file.
        shadowOf(screen).receiveResult(picker, android.app.Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))
        idle()
        assertEquals(screen.getString(R.string.csv_saved), toast())
        assertEquals(lists.getList(list.id)!!.toCsvString(), target.readText())

        screen.findViewById<View>(R.id.buttonExport).tap()
        // NEGATIVE shares instead. A chooser wraps an intent whose stream is a content URI from
        // the com.garlezo.app.provider authority, and the file behind that URI, under the app's
        // Downloads files directory, holds the same CSV.
        click(dialog(), NEGATIVE)
        val chooser = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content", uri.scheme)
        assertEquals("com.garlezo.app.provider", uri.authority)
        val file = File(screen.getExternalFilesDir("Downloads"), uri.lastPathSegment!!)
        assertEquals(lists.getList(list.id)!!.toCsvString(), file.readText())
    }

    @Test
    fun listsPersistAcrossANewListManager() {
        val list = sheepList()
        // freshApp runs again, so the list read back comes from storage. Name, chips (with their
        // rewritten timestamps and comment) and creation time must match.
        TestSupport.freshApp()
        val again = ListManager.getInstance(app).getList(list.id)!!
        assertEquals("Brebis", again.name)
        assertEquals(list.chips, again.chips)
        assertEquals(list.createdAt, again.createdAt)
    }
}
