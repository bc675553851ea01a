/*
 * Exercises ListReportGenerator's XLSX, CSV and PDF output from one sample report, along with the
 * two helpers behind number cells and CSV quoting. The first test seeds a perusahaan row so
 * exports carry the company name. It then reopens each written file to check cell types, values,
 * sheet naming and quoting. The second test calls SelAngkaLaporan and BarisCsv directly to pin
 * down which strings count as Indonesian-formatted numbers and how fields are escaped.
 */
package snr.keikopos.feature.laporan.generator

import java.io.File
import java.nio.file.Path
import org.apache.poi.ss.usermodel.CellType
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import snr.keikopos.databaseUji

class ListReportGeneratorTest {
    /**
     * Amounts use dots for thousands and a comma for decimals, the code 0012 has a leading zero,
     * and one customer name holds a comma, so each export rule gets a case.
     */
    private val data = ListReportData(
        title = "Penjualan",
        subtitle = "Periode 2026-12-01 s/d 2026-12-15",
        headers = listOf("No Nota", "Customer", "Total"),
        rows = listOf(listOf("0012", "Toko A, Cabang 2", "1.234.567,5"), listOf("0013", "Budi", "-2.000")),
        footers = listOf("TOTAL", "1.232.567,5"),
    )

    @Test
    fun `exports carry the company, numeric cells, text codes and quoted CSV`(@TempDir dir: Path) {
        // The perusahaan row supplies the name that the PDF's HTML shows as its h1 heading.
        databaseUji("INSERT INTO perusahaan VALUES ('Toko Keiko Jaya', 'Jl. Merdeka 10', NULL)")
        val gen = ListReportGenerator()

        val xlsx = dir.resolve("l.xlsx").toString()
        gen.generateXlsx(data, xlsx)
        XSSFWorkbook(xlsx).use { wb ->
            val sheet = wb.getSheetAt(0)
            // Row 3 holds the first data row, and 0012 keeps its leading zero only because it is
            // stored as a string cell.
            val kode = sheet.getRow(3).getCell(0)
            assertEquals(CellType.STRING, kode.cellType)
            assertEquals("0012", kode.stringCellValue)
            // 1.234.567,5 is stored as the number 1234567.5 rather than as text.
            assertEquals(1234567.5, sheet.getRow(3).getCell(2).numericCellValue)
            assertEquals(-2000.0, sheet.getRow(4).getCell(2).numericCellValue)
            // Footers sit under the last header columns.
            assertEquals("TOTAL", sheet.getRow(6).getCell(1).stringCellValue)
        }

        // A date range in the title, and widths set only on a group.
        val grup = data.copy(title = "Penjualan 01/12/2026: C*?", columnWidths = emptyList(),
            groups = listOf(ReportGroup(detailHeaders = data.headers, detailRows = data.rows, detailColumnWidths = listOf("50%", "50%"))))
        // The slash, colon, asterisk and question mark in the title each become a dash in the
        // sheet name, and widths given only on the group must not break the export.
        gen.generateXlsx(grup, xlsx)
        XSSFWorkbook(xlsx).use { assertEquals("Penjualan 01-12-2026- C--", it.getSheetName(0)) }

        val csv = dir.resolve("l.csv").toString()
        gen.generateCsv(data, csv)
        // The field holding a comma is quoted, and 0012 is written as it stands.
        assertTrue(File(csv).readLines().contains("0012,\"Toko A, Cabang 2\",\"1.234.567,5\""))

        // generatePdf leaves an l.html beside the PDF, and that file is read back to check the
        // heading and the footer placement.
        gen.generatePdf(data, dir.resolve("l.pdf").toString())
        val html = File(dir.resolve("l.html").toString()).readText()
        assertTrue(html.contains("<h1>Toko Keiko Jaya</h1>"))
        // The footer row begins with an empty cell, so TOTAL sits right-aligned under the Customer
        // column.
        assertTrue(html.contains("<td></td><td class=\"text-right\">TOTAL</td>"))
    }

    @Test
    fun `cells read as numbers only in the Indonesian form and outside code columns`() {
        // A cell counts as a number only when it parses in the Indonesian format and its header is
        // not a code column such as Barcode or No. HP.
        assertEquals(1234567.5, SelAngkaLaporan.angka("1.234.567,5", "Total"))
        assertEquals(-2000.0, SelAngkaLaporan.angka("-2.000", "DPP"))
        assertEquals(12.0, SelAngkaLaporan.angka("12", "HPP"))
        assertNull(SelAngkaLaporan.angka("8991234567890", "Barcode"))
        assertNull(SelAngkaLaporan.angka("0812", "No. HP"))
        // Misplaced dots, as in 1.2.3, and the English form 1,234.5 both give null.
        assertNull(SelAngkaLaporan.angka("1.2.3", "Total"))
        assertNull(SelAngkaLaporan.angka("1,234.5", "Total"))
        // Quotes are doubled, and any field holding a comma, a quote or a newline is wrapped in
        // quotes.
        assertEquals("a,\"b,c\",\"say \"\"hi\"\"\",\"x\ny\"", BarisCsv.kolom(listOf("a", "b,c", "say \"hi\"", "x\ny")))
    }
}
