/*
 * Checks the wizard's pure state functions without any UI: step gating, turning state into a
 * CustomReportSpec, and default column widths. Each helper takes a CustomReportState and returns a
 * new one. The tests therefore chain calls such as tambahKolom on copies of one shared starting
 * state.
 */
package snr.keikopos.feature.laporan.custom.ui

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import snr.keikopos.feature.laporan.custom.FilterKolomSpec
import snr.keikopos.feature.laporan.custom.GrupSpec
import snr.keikopos.feature.laporan.custom.KertasSpec
import snr.keikopos.feature.laporan.custom.KolomSpec
import snr.keikopos.feature.laporan.custom.SortSpec
import snr.keikopos.feature.laporan.custom.anggaranLebarKertas
import snr.keikopos.feature.laporan.generator.ReportPaper

class CustomReportStateTest {
    /**
     * awal is the blank state after picking the penjualan dataset, and each test derives its own
     * copies from it.
     */
    private val awal = saatDatasetBerubah(CustomReportState(), "penjualan")

    @Test
    fun `the step gate needs a dataset and a name, then an active column`() {
        // A name made only of spaces counts as empty, and an unknown dataset id blocks the first
        // step even when a name is present.
        assertFalse(bolehLanjut(awal.copy(nama = "   ")))
        assertFalse(bolehLanjut(saatDatasetBerubah(CustomReportState(nama = "A"), "tidak-ada")))
        val bernama = awal.copy(nama = "Laporan A")
        assertTrue(bolehLanjut(bernama))
        // Step 3 needs at least one active column: without columns it is refused, tambahKolom
        // opens the way as far as step 5, and making that column inactive closes it again.
        assertFalse(bolehLangkahKe(bernama, 3))
        val berkolom = tambahKolom(bernama, "total")
        assertTrue(bolehLangkahKe(berkolom, 5))
        assertFalse(bolehLangkahKe(ubahAktifKolom(berkolom, "total", false), 3))
        // bolehLangkahKe refuses any step past JUMLAH_LANGKAH, while langkahKe clamps a request
        // for step 9 down to the last step.
        assertFalse(bolehLangkahKe(berkolom, JUMLAH_LANGKAH + 1))
        assertEquals(JUMLAH_LANGKAH, langkahKe(berkolom, 9).langkah)
    }

    @Test
    fun `specDari drops keys outside the dataset and binds the period to its date column`() {
        // The title is padded with spaces, and supplier and hilang are keys outside the penjualan
        // dataset, so specDari must trim the title and drop those entries.
        val state = tambahKolom(tambahKolom(awal.copy(nama = " Laporan A "), "tanggal"), "total").copy(
            filterKolom = listOf(FilterKolomSpec("total", ">", "10"), FilterKolomSpec("supplier", "=", "S1")),
            groupBy = listOf(GrupSpec("hilang"), GrupSpec("total")),
            sort = listOf(SortSpec("hilang", "ASC"), SortSpec("tanggal", "DESC")),
        )
        val spec = specDari(state)
        assertEquals("Laporan A", spec.judul)
        // The period filter is bound to the dataset's date column, which here is tanggal.
        assertEquals("tanggal", spec.filter?.periode?.kolom)
        assertEquals(listOf("total"), spec.filter?.filterKolom?.map { it.key })
        assertEquals(listOf("total"), spec.groupBy.map { it.key })
        assertEquals(listOf("tanggal"), spec.sort.map { it.key })

        // With an unknown dataset no key survives and there is no date column, so the period is
        // null while the filter object itself is still present.
        val asing = specDari(state.copy(datasetId = "tidak-ada"))
        assertNull(asing.filter?.periode)
        assertTrue(asing.filter!!.filterKolom.isEmpty() && asing.groupBy.isEmpty() && asing.sort.isEmpty())
    }

    @Test
    fun `widths shrink to the paper's budget but not below a column's floor, and grouped columns keep theirs`() {
        // Seven columns, six labelled Customer and one labelled Tanggal, so that the floor for
        // each label kind can be checked.
        val kolom = (1..6).map { KolomSpec("c$it", "Customer $it", it) } + KolomSpec("t", "Tanggal", 7)
        // Widths come back as strings such as 140px and are turned into integers here, with c6
        // marked as grouped.
        val lebar = lebarKolomBawaan(kolom, null, KertasSpec(), listOf(GrupSpec("c6"))).map { it.removeSuffix("px").toInt() }
        // The grouped c6 at index 5 is left out, so the other six columns alone must add up to the
        // A4 portrait budget for six columns.
        val render = lebar.take(5) + lebar[6]
        assertEquals(anggaranLebarKertas(ReportPaper.A4_PORTRAIT, 6), render.sum())
        // The grouped column keeps 140 instead of being shrunk with the rest.
        assertEquals(140, lebar[5])
        // Shrinking stops at the floors: 125 for the Tanggal column and 60 for each Customer
        // column.
        assertTrue(lebar[6] >= 125 && lebar.take(5).all { it >= 60 })

        // A single total column stays at 90, measured against the A4 portrait budget for one
        // column.
        val (total, anggaran) = lebarDanAnggaran(tambahKolom(awal, "total"))
        assertEquals(90 to anggaranLebarKertas(ReportPaper.A4_PORTRAIT, 1), total to anggaran)
    }
}
