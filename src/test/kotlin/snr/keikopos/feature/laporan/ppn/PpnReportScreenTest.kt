/*
 * Opens the output VAT report from the report menu for today's date and checks its rows, totals
 * and CSV export. Two sales and a return are seeded, together with a purchase that must stay out
 * of this report.
 */
package snr.keikopos.feature.laporan.ppn

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import cafe.adriel.voyager.navigator.Navigator
import java.io.File
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import snr.keikopos.MenuLaporanScreen
import snr.keikopos.databaseUji
import snr.keikopos.util.DateTimeUtils

@OptIn(ExperimentalTestApi::class)
class PpnReportScreenTest {
    @Test
    fun `output VAT shows sales less returns with their customers and exports them`() = runComposeUiTest {
        // Every seeded row uses today's date, because the test presses Tampilkan without changing
        // the period.
        val hari = DateTimeUtils.getCurrentDateString()
        databaseUji(
            "INSERT INTO customer VALUES ('C01', 'Budi Santoso')",
            "INSERT INTO supplier VALUES ('S01', 'PT Sumber')",
            "INSERT INTO jual_head VALUES ('J-1', '$hari', 'C01', 1110000, 110000), ('J-2', '$hari', 'C77', 555000, 55000)",
            "INSERT INTO retur_jual_head VALUES ('RJ-1', '$hari', 'C01', 111000, 11000)",
            "INSERT INTO beli_head VALUES ('B-1', '$hari', 'S01', 999000, 99000)",
        )
        setContent { Navigator(MenuLaporanScreen) }
        onNodeWithText("PPN Keluaran").performClick()
        onNodeWithText("Tampilkan").performClick()
        waitUntil(timeoutMillis = 5000) { onAllNodes(hasText("TOTAL")).fetchSemanticsNodes().isNotEmpty() }

        // Budi Santoso appears twice, once on sale J-1 and once on return RJ-1.
        assertTrue(onAllNodes(hasText("Budi Santoso")).fetchSemanticsNodes().size == 2)
        // Return RJ-1 is negated and split as -(111.000 - 11.000) = -100.000 and -11.000, so the
        // totals come to 1.000.000 + 500.000 - 100.000 = 1.400.000, 110.000 + 55.000 - 11.000 =
        // 154.000, and 1.554.000 overall.
        listOf("C77", "-100.000", "-11.000", "1.400.000", "154.000", "1.554.000").forEach { onNodeWithText(it).assertExists() }
        onNodeWithText("B-1").assertDoesNotExist()

        onNodeWithText("CSV").performClick()
        // The export path is taken from the status text after Tersimpan:, and the file is deleted
        // afterwards so no export is left behind.
        val pesan = onNode(hasText("Tersimpan: ", substring = true)).fetchSemanticsNode()
            .config[androidx.compose.ui.semantics.SemanticsProperties.Text].first().text
        val file = File(pesan.removePrefix("Tersimpan: "))
        try {
            assertTrue(file.readText().contains("RJ-1,Budi Santoso,-100.000,-11.000,-111.000"))
        } finally {
            file.delete()
        }
        // Going back lands on the report menu, which is recognised by its PPN Masukan entry.
        onNodeWithText("← Kembali").performClick()
        onNodeWithText("PPN Masukan").assertExists()
    }
}
