/*
 * Shows one stored chip list, chosen by the "list_id" intent extra, and lets the user search it,
 * edit chip comments, delete chips, rename the list, add chips by hand or from the last scan, and
 * export the list as CSV. onCreate loads the list from ListManager and setupUI wires the views.
 * After that, loadChips re-reads the list after each change, filters it by the search text and
 * passes it to ScannedChipAdapter, refreshing the header, stats and last-scanned button. While
 * resumed, the activity is the BleManager callback: received data is stored as a chip, with a
 * double beep and vibration on duplicates, and reading-state changes move the scanner button
 * through OFF, LOADING and ON. The @JvmStatic companion functions take the activity as a parameter
 * and carry out button, dialog and BLE actions through its private members.
 */
package com.garlezo.app

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.AnimatedVectorDrawable
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.io.BufferedWriter
import java.io.File
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Locale

class ListDetailActivity : AppCompatActivity(), BleManager.BleCallback {

    /**
     * Singleton store of all lists; every add, remove, rename and comment change goes through it,
     * and the screen re-reads from it afterwards.
     */
    private lateinit var listManager: ListManager
    /**
     * Not private because the companion functions use it; it is the shared BLE singleton, so it
     * stays connected after this activity ends.
     */
    lateinit var bleManager: BleManager
    /**
     * Cached copy of the displayed list, replaced on each loadChips call; only rename writes to it
     * directly.
     */
    private lateinit var chipList: ChipList
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: ScannedChipAdapter
    private lateinit var textViewListName: TextView
    private lateinit var emptyLayout: View

    private lateinit var textViewChipCount: TextView
    private lateinit var textViewLastModified: TextView
    private lateinit var editTextSearch: EditText
    private lateinit var textViewStats: TextView
    private lateinit var buttonScanner: ImageButton

    private lateinit var buttonAddLastScanned: Button

    /**
     * Guards toggleScanner against repeated taps; it is false only while the button is in LOADING.
     */
    private var isButtonEnabled = true
    /**
     * Last state confirmed for the button (ON or OFF). LOADING leaves it unchanged, so it still
     * holds the pre-tap state while a write is pending.
     */
    var isScannerOn = false

    /**
     * Created on the first duplicate and reused afterwards; onDestroy releases it.
     */
    private var toneGenerator: ToneGenerator? = null
    /**
     * The pending delayed tone task, kept so a newer duplicate or onDestroy can cancel it before
     * it fires.
     */
    private var buzzerToneRunnable: Runnable? = null
    private val buzzerHandler = Handler(Looper.getMainLooper())

    /**
     * Registered as a field so it exists before the activity starts, as the Activity Result API
     * requires; the chosen URI, or null on cancel, goes to onCsvLocationChosen.
     */
    private val createDocumentLauncher = registerForActivityResult(
        ActivityResultContracts.CreateDocument("text/csv")
    ) { uri ->
        onCsvLocationChosen(uri)
    }

    /**
     * Empty until onCreate reads the extra; onCreate finishes the activity if it stays empty.
     */
    private var listId = ""
    /**
     * Trimmed search text; blank means no filter.
     */
    private var searchQuery = ""

    /**
     * Accepts exactly 15 characters that are all digits. This matches the four manual-entry fields
     * of 3, 1, 6 and 5 characters. Char.isDigit also accepts non-ASCII Unicode digits.
     */
    private fun isValidChipCode(code: String): Boolean {
        return code.length == 15 && code.all { it.isDigit() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The saved language is applied before setContentView, so it takes effect before the
        // layout is inflated.
        val preferenceManager = PreferenceManager.getInstance(this)
        val savedLanguage = preferenceManager.getSavedLanguage()
        LanguageManager.applyLanguage(this, savedLanguage)
        setContentView(R.layout.activity_list_detail)

        listId = intent.getStringExtra("list_id") ?: ""
        // Returning right after finish() keeps setupUI from running with chipList still
        // uninitialised, which would throw on first access.
        if (listId.isEmpty()) {
            finish()
            return
        }

        listManager = ListManager.getInstance(this)
        bleManager = BleManager.getInstance(this)

        val foundList = listManager.getList(listId)
        if (foundList == null) {
            Toast.makeText(this, getString(R.string.list_not_found), Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        // Assigned only after the null check, so every later method can read the lateinit field
        // safely.
        chipList = foundList

        // setupUI must come first: loadChips writes to the adapter and views that it creates.
        setupUI()
        loadChips()
    }

    private fun setupUI() {
        textViewListName = findViewById(R.id.textViewListName)
        textViewChipCount = findViewById(R.id.textViewChipCount)
        textViewLastModified = findViewById(R.id.textViewLastModified)
        editTextSearch = findViewById(R.id.editTextSearch)
        textViewStats = findViewById(R.id.textViewStats)
        recyclerView = findViewById(R.id.recyclerViewChips)
        emptyLayout = findViewById(R.id.layoutEmptyChips)
        buttonAddLastScanned = findViewById(R.id.buttonAddLastScanned)

        // Tapping a row opens the detail dialog for that row's chip.
        adapter = ScannedChipAdapter { chip -> showChipDetailDialog(chip) }
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        // Each clickable view gets a listener object built from this activity and a different
        // integer.
        findViewById<View>(R.id.buttonBack).setOnClickListener(ListDetailClickListener(this, 1))
        editTextSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                searchQuery = s?.toString()?.trim() ?: ""
                // Each keystroke re-reads the list from ListManager and filters it again.
                loadChips() // Call loadChips when search query changes
            }
        })
        textViewListName.setOnClickListener(ListDetailClickListener(this, 2))
        findViewById<View>(R.id.buttonAddManualHeader).setOnClickListener(ListDetailClickListener(this, 3))
        buttonAddLastScanned.setOnClickListener(ListDetailClickListener(this, 4))
        findViewById<View>(R.id.buttonExport).setOnClickListener(ListDetailClickListener(this, 5))
        // Assigned before updateScannerButtonState below, which needs it; the button starts OFF
        // until a later BLE state read or event changes it.
        buttonScanner = findViewById(R.id.buttonScanner)
        buttonScanner.setOnClickListener(ListDetailClickListener(this, 0))
        updateHeader()
        updateScannerButtonState(ScannerState.OFF)
    }

    /**
     * Chip count and modified date come from chipList, so this shows whatever the last reload or
     * rename put there.
     */
    private fun updateHeader() {
        textViewListName.text = chipList.name
        textViewChipCount.text = getString(R.string.loop_count_format, chipList.chipCount)
        textViewLastModified.text = getString(R.string.modified_format, chipList.formattedLastModified)
    }

    private fun loadChips() {
        // Reload the list so its chips are current
        chipList = listManager.getList(listId) ?: return

        val allChips = chipList.chips
        // Filtering is case-sensitive substring matching on chip id, comment and localized source
        // label. For example, "123" keeps a chip whose id contains 123 or whose comment contains
        // 123.
        val filtered = if (searchQuery.isBlank()) allChips
                      else allChips.filter { chip ->
                          chip.chipId.contains(searchQuery) ||
                          chip.comment.contains(searchQuery) ||
                          chip.getSourceTypeLabel(this).contains(searchQuery)
                      }
        adapter.updateChips(filtered)

        updateHeader()
        updateStats(filtered)
        // Rechecked on every reload because adding a chip can make the last scanned chip a member
        // of this list.
        updateLastScannedButton()

        // The empty view also appears when chips exist but none match the search.
        if (filtered.isEmpty()) {
            recyclerView.visibility = View.GONE
            emptyLayout.visibility = View.VISIBLE
        } else {
            recyclerView.visibility = View.VISIBLE
            emptyLayout.visibility = View.GONE
        }
    }

    /**
     * Counts describe the filtered chips, set against the full total. Example: 10 chips in total,
     * 4 matching, 1 of them manual, gives filtered 4, total 10, scanned 3, manual 1.
     */
    private fun updateStats(filteredChips: List<ScannedChip>) {
        val total = chipList.chipCount
        val filtered = filteredChips.size
        val manual = filteredChips.count { it.isManualEntry }
        val scanned = filtered - manual
        textViewStats.text = getString(R.string.list_stats_format, filtered, total, scanned, manual)
    }

    private fun updateLastScannedButton() {
        // The last scanned chip is read from preferences, shared across screens.
        val last = PreferenceManager.getInstance(this).getLastScannedChip()
        // Show button only if there's a last scanned chip AND it's not already in the current list
        val showButton = !last.isNullOrBlank() && !listManager.containsChip(listId, last ?: "")
        buttonAddLastScanned.visibility = if (showButton) View.VISIBLE else View.GONE
    }

    /**
     * Does nothing if no last scanned chip is stored.
     */
    private fun addLastScannedChipToList() {
        val preferenceManager = PreferenceManager.getInstance(this)
        val lastScannedChip = preferenceManager.getLastScannedChip()

        if (lastScannedChip != null) {
            // A false result leads to the already-in-list message, so it is treated as a
            // duplicate.
            val success = listManager.addChipToList(listId, lastScannedChip)
            if (success) {
                // Cleared before loadChips so the reload hides the button.
                preferenceManager.clearLastScannedChip() // Clear as it's now added
                loadChips() // This will reload chips and update button visibility
                Toast.makeText(this, getString(R.string.last_scanned_added), Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, getString(R.string.loop_already_in_list, lastScannedChip), Toast.LENGTH_SHORT).show()
                updateLastScannedButton()
            }
        }
    }


    /**
     * Builds a detail dialog for one chip: the raw id, source, time and the parts decoded from the
     * id, plus an editable comment.
     */
    private fun showChipDetailDialog(chip: ScannedChip) {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_chip_detail, null)
        val textViewCode = dialogView.findViewById<TextView>(R.id.textViewChipCode)
        val textViewSource = dialogView.findViewById<TextView>(R.id.textViewScanType)
        val textViewTime = dialogView.findViewById<TextView>(R.id.textViewScanDate)
        val textViewCountry = dialogView.findViewById<TextView>(R.id.textViewCountryCode)
        val textViewRetagValue = dialogView.findViewById<TextView>(R.id.textViewRetag)
        val textViewIndicatorValue = dialogView.findViewById<TextView>(R.id.textViewIndicator)
        val textViewNumberValue = dialogView.findViewById<TextView>(R.id.textViewNumber)
        val editTextComment = dialogView.findViewById<EditText>(R.id.editTextComment)

        // If decoding fails, all four decoded fields show the N/A string instead of partial
        // values.
        val decoded = chip.decodeChipId()
        textViewCode.text = chip.chipId
        textViewSource.text = chip.getSourceTypeLabel(this)
        textViewTime.text = chip.getFormattedTimestamp()

        if (decoded.isValid) {
            textViewCountry.text = decoded.countryCode
            textViewRetagValue.text = decoded.retag
            textViewIndicatorValue.text = decoded.indicator
            textViewNumberValue.text = decoded.number
        } else {
            val naText = getString(R.string.na)
            textViewCountry.text = naText
            textViewRetagValue.text = naText
            textViewIndicatorValue.text = naText
            textViewNumberValue.text = naText
        }

        editTextComment.setText(chip.comment)

        val alertDialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(true)
            .create()

        dialogView.findViewById<View>(R.id.buttonCancel).setOnClickListener(ActivityClickListener(alertDialog, 0))
        // Save writes the edited text into this chip object and persists it before closing the
        // dialog.
        dialogView.findViewById<View>(R.id.buttonSave).setOnClickListener {
            updateChipComment(chip, editTextComment.text.toString())
            alertDialog.dismiss()
        }
        dialogView.findViewById<View>(R.id.buttonDelete).setOnClickListener(DialogViewClickListener(alertDialog, this, chip, 0))
        alertDialog.show()
    }

    /**
     * Mutates the ScannedChip instance passed in, which came from the adapter's list, then stores
     * it by list id. The reload afterwards replaces the adapter data.
     */
    private fun updateChipComment(chip: ScannedChip, comment: String) {
        chip.comment = comment
        listManager.updateChipInList(listId, chip)
        loadChips()
        Toast.makeText(this, getString(R.string.chip_saved), Toast.LENGTH_SHORT).show()
    }

    /**
     * Second, confirming step of deletion; cancel does nothing, and the confirm listener gets this
     * activity and the chip.
     */
    private fun showRemoveChipDialog(chip: ScannedChip) {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.delete_chip_dialog_title))
            .setMessage(getString(R.string.delete_chip_dialog_message, chip.chipId))
            .setPositiveButton(getString(R.string.button_delete), DialogClickListener(this, chip, 4))
            .setNegativeButton(getString(R.string.button_cancel), null)
            .show()
    }

    private fun showRenameDialog() {
        // The current name is pre-selected so typing replaces it.
        val input = EditText(this).apply { setText(chipList.name); selectAll() }
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.rename_list_dialog_title))
            .setView(input)
            .setPositiveButton(getString(R.string.button_rename), DialogClickListener(input, this, 3))
            .setNegativeButton(getString(R.string.button_cancel), null)
            .show()
    }

    /**
     * Signals a duplicate scan with two pulses of vibration and sound. Each part has its own try
     * block, so a vibration failure does not stop the tone.
     */
    private fun triggerDuplicateBuzzer() {
        try {
            val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            vibrator?.let {
                if (it.hasVibrator()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Waveform timings are 0 ms delay, 120 ms on, 80 ms off, 120 ms on.
                        // Amplitude -1 is the default amplitude, and repeat -1 plays it once.
                        it.vibrate(
                            VibrationEffect.createWaveform(
                                longArrayOf(0, 120, 80, 120),
                                intArrayOf(0, -1, 0, -1),
                                -1
                            )
                        )
                    } else {
                        @Suppress("DEPRECATION")
                        it.vibrate(longArrayOf(0, 120, 80, 120), -1)
                    }
                }
            }
        } catch (e: SecurityException) {
            // Device does not have the required vibrator permission; skip vibration
        }

        try {
            // Created lazily at volume 100 on the music stream and kept for later duplicates.
            if (toneGenerator == null) {
                toneGenerator = ToneGenerator(AudioManager.STREAM_MUSIC, 100)
            }
            toneGenerator?.startTone(ToneGenerator.TONE_PROP_BEEP, 120)
            // Any second beep still queued from an earlier duplicate is cancelled, so fast repeats
            // don't stack beeps.
            buzzerToneRunnable?.let { buzzerHandler.removeCallbacks(it) }
            buzzerToneRunnable = ListDetailTask(this, 0)
            // 200 ms after the first 120 ms beep leaves an 80 ms gap, which matches the vibration
            // pattern.
            buzzerHandler.postDelayed(buzzerToneRunnable!!, 200)
        } catch (e: Exception) {
            // Failed to trigger tone (audio device unavailable, etc.); skip tone
        }
    }

    /**
     * Maps a ScannerState to icon, background and enabled flag. ON and OFF also set isScannerOn;
     * LOADING disables the button without touching it.
     */
    fun updateScannerButtonState(state: ScannerState) {
        when (state) {
            ScannerState.OFF -> {
                buttonScanner.setImageResource(R.drawable.ic_antenna_off)
                buttonScanner.setBackgroundResource(R.drawable.scanner_button_modern_off)
                buttonScanner.isEnabled = true
                isScannerOn = false
                isButtonEnabled = true
            }
            ScannerState.ON -> {
                buttonScanner.setImageResource(R.drawable.antenna_pulse_animation)
                buttonScanner.setBackgroundResource(R.drawable.scanner_button_modern_on)
                buttonScanner.isEnabled = true
                isScannerOn = true
                isButtonEnabled = true
                (buttonScanner.drawable as? AnimatedVectorDrawable)?.start()
            }
            ScannerState.LOADING -> {
                buttonScanner.setImageResource(R.drawable.ic_antenna_off)
                buttonScanner.setBackgroundResource(R.drawable.scanner_button_modern_loading)
                buttonScanner.isEnabled = false
                isButtonEnabled = false
            }
        }
    }

    /**
     * Sends the opposite of the current reading state to the device, showing LOADING while the
     * write is pending.
     */
    private fun toggleScanner() {
        // Without a connection, a toast is shown and the main screen opens instead, with no state
        // change.
        if (!bleManager.isConnected()) {
            Toast.makeText(this, getString(R.string.garlezo_not_connected_for_scan), Toast.LENGTH_LONG).show()
            startActivity(Intent(this, MainActivity::class.java))
            return
        }
        // Rejects taps while a previous toggle is still LOADING.
        if (!isButtonEnabled) return

        animateButtonPress()
        updateScannerButtonState(ScannerState.LOADING)
        isButtonEnabled = false
        // targetState must be read after LOADING is set and still holds the pre-tap value, because
        // LOADING leaves isScannerOn unchanged. On success this class leaves the button in LOADING
        // until onReadingStateChanged or the state read in onResume moves it.
        val targetState = !isScannerOn
        // The write result is moved onto the UI thread with runOnUiThread because it updates
        // views.
        bleManager.writeReadingState(targetState) { success ->
            runOnUiThread(ScannerToggleTask(success, targetState, this))
        }
    }

    /**
     * Fades the button in over 100 ms and then out over 100 ms, about 200 ms in all.
     */
    private fun animateButtonPress() {
        val fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in).apply { duration = 100 }
        val fadeOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out).apply { duration = 100 }
        fadeIn.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}
            override fun onAnimationRepeat(animation: Animation?) {}
            override fun onAnimationEnd(animation: Animation?) {
                buttonScanner.startAnimation(fadeOut)
            }
        })
        buttonScanner.startAnimation(fadeIn)
    }

    /**
     * An empty list gets a toast and no dialog. Otherwise the positive button saves to a chosen
     * file and the negative button shares.
     */
    private fun exportList() {
        if (chipList.chips.isEmpty()) {
            Toast.makeText(this, getString(R.string.csv_empty_list), Toast.LENGTH_SHORT).show()
            return
        }
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.export_list_dialog_title))
            .setMessage(getString(R.string.export_list_dialog_message))
            .setPositiveButton(getString(R.string.button_save_file), DialogActionListener(this, 0))
            .setNegativeButton(getString(R.string.button_share), DialogActionListener(this, 1))
            .setCancelable(true)
            .show()
    }

    /**
     * Only asks where to save; the CSV is written later in onCsvLocationChosen. The suggested name
     * is the list name, an underscore and the creation date as day-month-year.
     */
    private fun saveListAsCSV() {
        try {
            val dateFormat = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
            val dateStr = dateFormat.format(chipList.createdAt)
            val fileName = "${chipList.name}_${dateStr}.csv"
            createDocumentLauncher.launch(fileName)
        } catch (e: Exception) {
            Toast.makeText(
                this,
                getString(R.string.csv_export_error, e.message),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    private fun onCsvLocationChosen(uri: Uri?) {
        // A null URI means the user cancelled the picker.
        if (uri == null) return
        try {
            // The CSV text is built before the stream opens; use closes the writer and stream even
            // when write throws.
            val w = chipList.toCsvString()
            contentResolver.openOutputStream(uri)?.use { outputStream ->
                BufferedWriter(OutputStreamWriter(outputStream)).use { it.write(w) }
            }
            Toast.makeText(this, getString(R.string.csv_saved), Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(
                this,
                getString(R.string.csv_save_error, e.message),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Writes the CSV to app-specific external storage and offers it to other apps through a
     * content URI.
     */
    private fun shareListAsCSV() {
        try {
            val csvContent = chipList.toCsvString()
            val dateFormat = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
            val dateStr = dateFormat.format(chipList.createdAt)
            val fileName = "${chipList.name}_${dateStr}.csv"

            // Create file in the app's Downloads folder
            val downloadsDir = getExternalFilesDir("Downloads")
            if (downloadsDir != null && !downloadsDir.exists()) {
                downloadsDir.mkdirs()
            }
            val file = File(downloadsDir, fileName)
            // A file with the same name, for example from sharing earlier the same day, is
            // overwritten.
            file.writeText(csvContent)

            // Generate sharable URI
            val authority = "$packageName.provider"
            // The authority must match a FileProvider declared in the manifest, or getUriForFile
            // throws and the general error toast is shown.
            val uri = FileProvider.getUriForFile(this, authority, file)

            // Create sharing intent
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/csv"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, "Export de la liste: ${chipList.name}")
                // Lets the receiving app read the content URI without storage permission.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            val chooser = Intent.createChooser(shareIntent, getString(R.string.export_list_dialog_title))
            startActivity(chooser)

        } catch (e: Exception) {
            Toast.makeText(this, getString(R.string.general_error, e.message), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Only messages containing "BLE" can show. They are hidden when they end with the number 8,
     * allowing trailing spaces. Examples: "BLE error 8" gives code 8 and returns false; "BLE
     * timeout" has no number, so code is null and it returns true; "timeout 3" lacks "BLE" and
     * returns false.
     */
    private fun shouldShowBleErrorToast(error: String): Boolean {
        if (error.contains("BLE")) {
            // BLE errors ending with status code 8 are not shown
            val code = Regex("(\\d+)\\s*$").find(error)?.groupValues?.get(1)?.toIntOrNull()
            if (code != 8) return true
        }
        return false
    }

    /**
     * Builds a four-field entry dialog whose preview shows the concatenation of the fields; the
     * full code is checked only when Add is pressed.
     */
    private fun showAddManualChipDialog() {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_manual_chip_entry, null)
        val countryCodeEditText = dialogView.findViewById<EditText>(R.id.editTextCountryCode)
        val retagEditText = dialogView.findViewById<EditText>(R.id.editTextRetag)
        val indicatorEditText = dialogView.findViewById<EditText>(R.id.editTextIndicator)
        val numberEditText = dialogView.findViewById<EditText>(R.id.editTextNumber)
        val previewTextView = dialogView.findViewById<TextView>(R.id.textViewPreview)

        val updatePreview = {
            val previewText = "${countryCodeEditText.text}${retagEditText.text}${indicatorEditText.text}${numberEditText.text}"
            previewTextView.text = previewText
        }

        // Lengths 3, 1, 6 and 5 add up to the 15 digits isValidChipCode expects.
        setupAutoNavigation(countryCodeEditText, retagEditText, 3, updatePreview)
        setupAutoNavigation(retagEditText, indicatorEditText, 1, updatePreview)
        setupAutoNavigation(indicatorEditText, numberEditText, 6, updatePreview)
        // The last field has no next field, so reaching five characters leaves focus where it is.
        setupAutoNavigation(numberEditText, null, 5, updatePreview)

        countryCodeEditText.addTextChangedListener(createTextWatcher(updatePreview))
        retagEditText.addTextChangedListener(createTextWatcher(updatePreview))
        indicatorEditText.addTextChangedListener(createTextWatcher(updatePreview))
        numberEditText.addTextChangedListener(createTextWatcher(updatePreview))

        // The Add listener receives all four fields and builds the code from them when pressed.
        AlertDialog.Builder(this)
            .setView(dialogView)
            .setPositiveButton(
                getString(R.string.button_add),
                DialogConfirmListener(countryCodeEditText, retagEditText, indicatorEditText, numberEditText, this, 0)
            )
            .setNegativeButton(getString(R.string.button_cancel), null)
            .show()
    }

    /**
     * Moves focus to the next field once the current one holds exactly maxLength characters.
     */
    private fun setupAutoNavigation(
        currentEditText: EditText,
        nextEditText: EditText?,
        maxLength: Int,
        updatePreview: () -> Unit
    ) {
        currentEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Exact equality: a field longer than maxLength does not move focus.
                if (s?.length == maxLength) {
                    nextEditText?.requestFocus()
                }
            }
        })
    }

    /**
     * Returns a watcher that reruns updatePreview after each edit.
     */
    private fun createTextWatcher(updatePreview: () -> Unit): TextWatcher {
        return object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                updatePreview()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Registered here and cleared in onPause, so BLE events reach this screen only while it is
        // in the foreground.
        bleManager.setCallback(this)
        // Reloads in case the list changed while another screen was on top.
        loadChips()

        // Force check BLE state to ensure scanner button is in sync
        Handler(Looper.getMainLooper()).postDelayed(ListDetailTask(this, 1), 1000)
    }

    override fun onPause() {
        super.onPause()
        // Chips read by the device while paused are not added to this list by this activity.
        bleManager.setCallback(null)
    }

    override fun onDestroy() {
        // Removes the pending second beep before the tone generator it uses is released.
        buzzerToneRunnable?.let { buzzerHandler.removeCallbacks(it) }
        toneGenerator?.release()
        toneGenerator = null
        super.onDestroy()
    }

    override fun onDeviceConnected(device: BluetoothDevice) {}
    /**
     * Disconnects are handled on the main thread by a separate runnable.
     */
    override fun onDeviceDisconnected() { runOnUiThread(StaticActionRunnable(2)) }
    override fun onError(error: String) {
        // BLE errors go to the main thread, where handleBleError filters them.
        runOnUiThread(ListDetailTextTask(this, error, 0))
    }
    override fun onDeviceDiscovered(device: BluetoothDevice, rssi: Int) {}
    override fun onScanCompleted() {}
    override fun onDataReceived(data: String) {
        // Each received string is handled on the main thread as a chip id to add to this list.
        runOnUiThread(ListDetailTextTask(this, data, 1))
    }
    override fun onBatteryLevelChanged(level: Int) {}
    override fun onReadingStateChanged(isOn: Boolean) {
        // Reading-state changes from the device go to the main thread to sync the button.
        runOnUiThread(ScannerActionTask(isOn, this, 1))
    }
    override fun onFirmwareVersionReceived(version: String) {}
    override fun onConnectionStateChanged(newState: BleManager.ConnectionState) {}
    override fun onDebugMessage(message: String) {}
    override fun onAutoReconnectionStarted() {}
    override fun onAutoReconnectionProgress(attempt: Int) {}

    /**
     * Checks membership first so a duplicate gets its own message; a false result from
     * addManualChipToList gets the generic error instead.
     */
    private fun addManualChip(chipId: String) {
        if (listManager.containsChip(listId, chipId)) {
            Toast.makeText(this, getString(R.string.chip_already_exists), Toast.LENGTH_SHORT).show()
        } else {
            val success = listManager.addManualChipToList(listId, chipId)
            if (success) {
                loadChips()
                Toast.makeText(this, getString(R.string.chip_added_manually), Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, getString(R.string.chip_add_error), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Sorted adapter for the chip rows; a click passes the bound chip to onChipClick.
     */
    class ScannedChipAdapter(private val onChipClick: (ScannedChip) -> Unit) :
        RecyclerView.Adapter<ScannedChipAdapter.ViewHolder>() {
        private var chips = listOf<ScannedChip>()
        fun updateChips(newChips: List<ScannedChip>) {
            // Sorts a new list newest first, leaving the caller's list unchanged, then rebinds
            // every row.
            chips = newChips.sortedByDescending { it.timestamp }
            notifyDataSetChanged()
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_scanned_chip, parent, false)
            return ViewHolder(view)
        }
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(chips[position], onChipClick)
        }
        override fun getItemCount(): Int = chips.size
        /**
         * Holds one row's views, looked up once when the holder is created.
         */
        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val textViewChipId: TextView = itemView.findViewById(R.id.textViewChipId)
            private val textViewTimestamp: TextView = itemView.findViewById(R.id.textViewTimestamp)
            private val iconCommented: ImageView = itemView.findViewById(R.id.iconCommented)
            fun bind(chip: ScannedChip, onChipClick: (ScannedChip) -> Unit) {
                val chipLabel = itemView.context.getString(R.string.chip_label)
                textViewChipId.text = "$chipLabel ${chip.chipId}"
                textViewTimestamp.text = itemView.context.getString(R.string.chip_scanned_at, chip.getSourceTypeLabel(itemView.context), chip.getFormattedTimestamp())
                // The comment icon appears only for a non-blank comment.
                if (!chip.comment.isNullOrBlank()) {
                    iconCommented.visibility = View.VISIBLE
                } else {
                    iconCommented.visibility = View.GONE
                }
                // Reset on every bind because holders are recycled, so the click always carries
                // the chip now shown.
                itemView.setOnClickListener(ItemClickListener(1, onChipClick, chip))
            }

            /**
             * Called from the row's click listener; it forwards the chip and ignores the view.
             */
            companion object {
                @JvmStatic
                fun onItemClicked(onChipClick: (ScannedChip) -> Unit, chip: ScannedChip, view: View) {
                    onChipClick(chip)
                }
            }
        }
    }

    /**
     * Static handlers that take the activity as a parameter. Because they are declared inside the
     * class, they can call its private methods and fields.
     */
    companion object {
        @JvmStatic
        fun onScannerToggleClicked(activity: ListDetailActivity, view: View) {
            activity.toggleScanner()
        }

        @JvmStatic
        fun onBackClicked(activity: ListDetailActivity, view: View) {
            activity.finish()
        }

        @JvmStatic
        fun onRenameClicked(activity: ListDetailActivity, view: View) {
            activity.showRenameDialog()
        }

        @JvmStatic
        fun onAddManualClicked(activity: ListDetailActivity, view: View) {
            activity.showAddManualChipDialog()
        }

        @JvmStatic
        fun onAddLastScannedClicked(activity: ListDetailActivity, view: View) {
            activity.addLastScannedChipToList()
        }

        @JvmStatic
        fun onExportClicked(activity: ListDetailActivity, view: View) {
            activity.exportList()
        }

        @JvmStatic
        fun onDismissDialogClicked(dialog: AlertDialog, view: View) {
            dialog.dismiss()
        }

        @JvmStatic
        fun onDeleteChipClicked(dialog: AlertDialog, activity: ListDetailActivity, chip: ScannedChip, view: View) {
            dialog.dismiss()
            activity.showRemoveChipDialog(chip)
        }

        @JvmStatic
        fun onRemoveChipConfirmed(activity: ListDetailActivity, chip: ScannedChip, dialog: DialogInterface, which: Int) {
            // If removal fails, nothing changes and no message is shown.
            if (activity.listManager.removeChipFromList(activity.listId, chip.chipId)) {
                activity.loadChips()
                Toast.makeText(activity, activity.getString(R.string.chip_deleted), Toast.LENGTH_SHORT).show()
            }
        }

        @JvmStatic
        fun onRenameConfirmed(input: EditText, activity: ListDetailActivity, dialog: DialogInterface, which: Int) {
            val newName = input.text.toString().trim()
            // Blank names and unchanged names are ignored without a message.
            if (newName.isNotEmpty() && newName != activity.chipList.name) {
                if (activity.listManager.renameList(activity.listId, newName)) {
                    // The cached list is updated as well as storage, so the header is right
                    // without a full reload.
                    activity.chipList.name = newName
                    activity.updateHeader()
                    Toast.makeText(activity, activity.getString(R.string.list_renamed), Toast.LENGTH_SHORT).show()
                }
            }
        }

        @JvmStatic
        fun onAddManualChipConfirmed(
            countryCodeEditText: EditText,
            retagEditText: EditText,
            indicatorEditText: EditText,
            numberEditText: EditText,
            activity: ListDetailActivity,
            dialog: DialogInterface,
            which: Int
        ) {
            // Example: fields "250", "0", "123456" and "78901" join into 15 digits and pass the
            // check; an empty field makes the code shorter, so it is rejected.
            val fullCode = "${countryCodeEditText.text}${retagEditText.text}${indicatorEditText.text}${numberEditText.text}"
            if (activity.isValidChipCode(fullCode)) {
                activity.addManualChip(fullCode)
            } else {
                Toast.makeText(activity, activity.getString(R.string.invalid_code), Toast.LENGTH_LONG).show()
            }
        }

        @JvmStatic
        fun onSaveListClicked(activity: ListDetailActivity, dialog: DialogInterface, which: Int) {
            activity.saveListAsCSV()
        }

        @JvmStatic
        fun onShareListClicked(activity: ListDetailActivity, dialog: DialogInterface, which: Int) {
            activity.shareListAsCSV()
        }

        /** Second beep of the duplicate buzzer. */
        @JvmStatic
        fun playDuplicateTone(activity: ListDetailActivity) {
            activity.toneGenerator?.startTone(ToneGenerator.TONE_PROP_BEEP, 120)
        }

        /** Write callback of toggleScanner: a failure puts the button back to the state before the tap. */
        @JvmStatic
        fun handleToggleResult(success: Boolean, enabled: Boolean, activity: ListDetailActivity) {
            // On success nothing changes here; the button stays LOADING until the device reports
            // its state.
            if (!success) {
                // enabled is the target state, so !enabled is the pre-tap state. Example: scanner
                // off, tap, target true, failure refreshes to false and shows OFF.
                refreshScannerState(activity, !enabled)
            }
        }

        @JvmStatic
        fun refreshScannerState(activity: ListDetailActivity, enabled: Boolean) {
            activity.updateScannerButtonState(if (enabled) ScannerState.ON else ScannerState.OFF)
        }

        /** Force check BLE state to ensure scanner button is in sync. A failed read changes nothing. */
        @JvmStatic
        fun checkStateOnResume(activity: ListDetailActivity) {
            // Without a connection no read is made and the button keeps its state.
            if (activity.bleManager.isConnected()) {
                activity.bleManager.readReadingState { state ->
                    if (state != null) {
                        activity.runOnUiThread(ActivityStateTask(0, state, activity))
                    }
                }
            }
        }

        @JvmStatic
        fun forceStateCheck(state: Boolean, activity: ListDetailActivity) {
            activity.updateScannerButtonState(if (state) ScannerState.ON else ScannerState.OFF)
        }

        @JvmStatic
        fun handleDeviceDisconnected() {
        }

        @JvmStatic
        fun handleBleError(activity: ListDetailActivity, error: String) {
            // Filtered errors are shown as short toasts; all others are dropped silently.
            if (activity.shouldShowBleErrorToast(error)) {
                Toast.makeText(activity, error, Toast.LENGTH_SHORT).show()
            }
        }

        @JvmStatic
        fun handleReceivedData(activity: ListDetailActivity, data: String) {
            // The received text is stored as a chip id; a false result is reported as a duplicate.
            val success = activity.listManager.addChipToList(activity.listId, data)
            if (success) {
                // The last scanned chip is cleared because this chip is now in the list.
                PreferenceManager.getInstance(activity).clearLastScannedChip()
                activity.loadChips()
            } else {
                Toast.makeText(activity, activity.getString(R.string.loop_already_in_list, data), Toast.LENGTH_SHORT).show()
                activity.triggerDuplicateBuzzer() // Trigger buzzer for duplicate chip in list
            }
        }

        @JvmStatic
        fun handleReadingStateChanged(activity: ListDetailActivity, isOn: Boolean) {
            // Sync the button with the device state when it changed
            if (isOn != activity.isScannerOn) {
                activity.animateButtonPress()
                // Applied 250 ms later, after the 200 ms fade, so the icon changes once the press
                // animation has finished.
                Handler(Looper.getMainLooper()).postDelayed(ScannerActionTask(isOn, activity, 2), 250)
            }
        }

        @JvmStatic
        fun applyScannerState(activity: ListDetailActivity, isOn: Boolean) {
            activity.updateScannerButtonState(if (isOn) ScannerState.ON else ScannerState.OFF)
        }
    }
}
