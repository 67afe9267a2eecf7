/*
 * Checks the rules the screens rest on, one at a time: chip code decoding, duplicate refusal in
 * ChipList, its CSV export, RobustDateAdapter's date parsing, recovery of unreadable saved lists,
 * reader name uniqueness, supported reader names and range checks on BLE writes. Most tests call
 * these classes directly with fixed inputs. The last one connects a GarlezoReaderStandIn through
 * TestSupport.connectedMain, so BleManager has a reader to write to.
 */
package com.garlezo.app

import com.garlezo.app.TestSupport.app
import com.garlezo.app.TestSupport.freshApp
import com.google.gson.stream.JsonReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.StringReader
import java.text.DateFormat
import java.text.ParseException
import java.util.Date
import java.util.Locale

/** The rules the screens rest on: decoding, duplicates, CSV, dates, storage, names. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Before
    fun setUp() = freshApp()

    @Test
    fun chipCodesSplit3_1_6_5AndOtherLengthsAreInvalid() {
        assertEquals(ChipDecoding("250", "2", "696040", "12345", true), ChipDecoding.decode("250269604012345"))
        assertFalse(ChipDecoding.decode("25026960401234").isValid)
        assertFalse(ChipDecoding.decode("2502696040123456").isValid)
        assertEquals("Code invalide", ChipDecoding.decode("").getFormattedDecoding())
    }

    @Test
    fun aListRefusesAChipItAlreadyHolds() {
        val list = ChipList(name = "Brebis")
        assertTrue(list.addChip("250269604012345"))
        val modified = list.lastModified
        assertFalse(list.addManualChip("250269604012345"))
        assertEquals(modified, list.lastModified)
        assertEquals(1, list.chipCount)
        assertTrue(list.removeChip("250269604012345"))
        assertFalse(list.removeChip("250269604012345"))
    }

    @Test
    fun csvHasTitleHeaderDecodedColumnsQuotedCommentsAndNoAccents() {
        Locale.setDefault(Locale.FRANCE)
        val created = java.util.Calendar.getInstance().apply { set(2025, java.util.Calendar.MARCH, 7, 15, 0, 0) }.time
        val list = ChipList(name = "Brebis été", createdAt = created)
        list.addChip("250269604012345")
        list.addManualChip("ABC")
        list.updateChip(list.chips[0].copy(timestamp = created, comment = "dit \"Pâquerette\", boîte"))
        list.updateChip(list.chips[1].copy(timestamp = created))
        val lines = list.toCsvString().lines()
        assertEquals("Brebis ete-07/03/2025-Lecteur de boucles Garlezo-Occion", lines[0])
        assertEquals("", lines[1])
        assertEquals("Code_Complet,Type,Date,Heure,Code_Pays,Retag,Indicatif,Numero,Commentaire", lines[2])
        assertEquals("250269604012345,Scan,07/03/2025,15:00:00,250,2,696040,12345,\"dit \"\"Paquerette\"\", boite\"", lines[3])
        assertEquals("ABC,Saisie manuelle,07/03/2025,15:00:00,,,,,\"\"", lines[4])
        assertEquals(5, lines.size)
    }

    private fun read(json: String): Date? = RobustDateAdapter().read(JsonReader(StringReader(json)))

    @Test
    fun datesAreReadFromNumbersIsoStringsThenTheOlderLocaleFormats() {
        assertEquals(Date(1_741_356_000_000), read("1741356000000"))
        assertEquals(Date(1_741_356_000_000), read("\"1741356000000\""))
        assertEquals(Date(1_741_356_000_000), read("\"2025-03-07T14:00:00.000+0000\""))
        assertNull(read("null"))
        val date = Date(1_741_356_000_000)
        for (locale in listOf(Locale.US, Locale.FRANCE, Locale("es", "ES"), Locale("el", "GR"))) {
            val written = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale).format(date)
            assertEquals(locale.toString(), date, read("\"$written\""))
        }
        assertThrows(ParseException::class.java) { read("\"hier\"") }
    }

    @Test
    fun unreadableListsAreKeptUnderTheBackupKey() {
        val prefs = app.getSharedPreferences("chip_lists_prefs", 0)
        prefs.edit().putString("chip_lists", "[{\"name\":\"Brebis\",\"createdAt\":\"hier\"}]").commit()
        assertTrue(ListManager.getInstance(app).getAllLists().isEmpty())
        assertEquals("[{\"name\":\"Brebis\",\"createdAt\":\"hier\"}]", prefs.getString("chip_lists_unreadable_backup", null))
    }

    @Test
    fun aReaderNameIsTakenWhateverItsCaseOrSpacesButNotByItself() {
        val prefs = PreferenceManager.getInstance(app)
        prefs.saveGarlezoName("aa:bb:cc:dd:ee:ff", "Salon")
        assertTrue(prefs.isGarlezoNameTaken("  SALON "))
        assertFalse(prefs.isGarlezoNameTaken("Salon", excludeMac = "AA:BB:CC:DD:EE:FF"))
        assertFalse(prefs.isGarlezoNameTaken("   "))
        assertEquals("Salon", prefs.getGarlezoName("AA:BB:CC:DD:EE:FF"))
    }

    @Test
    fun onlyGarlezoAndSarbatagNamesAreSupportedReaders() {
        val ble = BleManager.getInstance(app)
        assertTrue(ble.isSupportedDeviceName("GARLEZO-01"))
        assertTrue(ble.isSupportedDeviceName("sarbatag x"))
        assertFalse(ble.isSupportedDeviceName("MyGarlezo"))
        assertFalse(ble.isSupportedDeviceName(null))
    }

    @Test
    fun writesOutsideTheirRangesAreRefusedBeforeReachingTheReader() {
        val reader = stubs.GarlezoReaderStandIn()
        TestSupport.connectedMain(reader)
        val ble = BleManager.getInstance(app)
        val answers = mutableListOf<Boolean>()
        ble.writeReadingDuration(0) { answers += it }
        ble.writeReadingDuration(3601) { answers += it }
        ble.writeSleepDuration(59) { answers += it }
        ble.writeConsecutiveLoopRereadDelay(256) { answers += it }
        TestSupport.idle(500)
        assertEquals(listOf(false, false, false, false), answers)
        assertTrue(reader.writes.isEmpty())
        ble.writeSleepDuration(60) { answers += it }
        TestSupport.idle(500)
        assertEquals(60, reader.sleepDuration)
        assertTrue(answers.last())
    }
}
