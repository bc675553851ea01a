/*
 * Drives the custom report wizard end to end from the report menu: choose a dataset and a name,
 * add three columns, a LIKE filter on customer, a group and a descending sort, then a paper size,
 * and save. After saving, the test waits for the menu to reappear. It then reads the stored row
 * straight from the laporan_kustom table and decodes its JSON spec, checking that each wizard step
 * reached the saved definition.
 */
package snr.keikopos.feature.laporan.custom.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import cafe.adriel.voyager.navigator.Navigator
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import snr.keikopos.MenuLaporanScreen
import snr.keikopos.databaseUji
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.feature.laporan.custom.CustomReportSpec
import snr.keikopos.feature.laporan.custom.KertasSpec

@OptIn(ExperimentalTestApi::class)
class CustomReportScreenTest {
    @Test
    fun `the wizard saves its definition and returns to the menu`() = runComposeUiTest {
        // No setup SQL is passed, so the new database holds no definitions and the row read below
        // can only be the one this wizard saves.
        databaseUji()
        setContent { Navigator(MenuLaporanScreen) }
        onNodeWithText("Laporan Kustom").performClick()

        onNodeWithText("Penjualan").performClick()
        // Lanjut stays disabled after the dataset is chosen until a name is entered.
        onNodeWithText("Lanjut").assertIsNotEnabled()
        // Matching on the set-text action as well as the text picks the editable field labelled
        // Nama laporan.
        onNode(hasSetTextAction() and hasText("Nama laporan")).performTextInput("PPN per Customer")
        onNodeWithText("Lanjut").assertIsEnabled().performClick()

        // Columns are added in the same order that the assertion on spec.kolom expects.
        listOf("+ Tanggal", "+ Customer", "+ Total").forEach { onNodeWithText(it).performClick() }
        onNodeWithText("Lanjut").performClick()

        onNodeWithText("Filter Customer").performClick()
        // The operator button shows its current value, and choosing LIKE replaces the = it starts
        // with.
        onNodeWithText("Operator: =").performClick()
        onNodeWithText("LIKE").performClick()
        onNode(hasSetTextAction() and hasText("Nilai")).performTextInput("Budi")
        onNodeWithText("Lanjut").performClick()

        onNodeWithText("Grup Customer").performClick()
        onNodeWithText("Urut Total").performClick()
        onNodeWithText("DESC").performClick()
        onNodeWithText("Lanjut").performClick()

        onNodeWithText("LEGAL").performClick()
        onNodeWithText("LANDSCAPE").performClick()
        onNodeWithText("Simpan").performClick()
        // The test polls for up to five seconds for the menu's PPN Keluaran entry before it
        // touches the database.
        waitUntil(timeoutMillis = 5000) { onAllNodes(hasText("PPN Keluaran")).fetchSemanticsNodes().isNotEmpty() }

        // Only the first row is read, since the fresh database holds just the one definition saved
        // above.
        val json = DatabaseHelper.database.connection.createStatement().use { st ->
            st.executeQuery("SELECT nama, spec FROM laporan_kustom").use { rs ->
                rs.next(); assertEquals("PPN per Customer", rs.getString(1)); rs.getString(2)
            }
        }
        val spec = Json.decodeFromString<CustomReportSpec>(json)
        assertEquals(listOf("tanggal", "namaCustomer", "total"), spec.kolom.map { it.key })
        // The filter is nullable in the spec, so the !! fails the test if the wizard saved none.
        assertEquals(listOf(Triple("namaCustomer", "LIKE", "Budi")), spec.filter!!.filterKolom.map { Triple(it.key, it.op, it.nilai) })
        assertEquals(listOf("namaCustomer"), spec.groupBy.map { it.key })
        assertEquals("DESC", spec.sort.single().arah)
        assertEquals(KertasSpec("LEGAL", "LANDSCAPE"), spec.kertas)
    }
}
