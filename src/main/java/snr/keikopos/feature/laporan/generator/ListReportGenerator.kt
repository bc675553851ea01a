/*
 * Turns a ListReportData into an HTML page, an XLSX workbook or a CSV file, each in one of two
 * layouts. When the groups list is empty it writes a flat table of headers, rows and footers;
 * otherwise it writes one block per group, each with a head row, a detail table and an optional
 * subtotal. The HTML paths first read the company record through the database helper and copy its
 * name, address and phone into the data, so the page can show a company header. The spreadsheet
 * path builds shared styles once, caches per-style variants in local maps, and writes rows with a
 * running row counter. It then sets column widths and print setup before saving, and the PDF entry
 * point only writes the HTML page beside the requested path.
 */
package snr.keikopos.feature.laporan.generator

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.runBlocking

import org.apache.poi.ss.usermodel.Cell
import org.apache.poi.ss.usermodel.CellStyle
import org.apache.poi.ss.usermodel.FillPatternType
import org.apache.poi.ss.usermodel.IndexedColors
import org.apache.poi.ss.usermodel.PrintSetup
import org.apache.poi.ss.usermodel.Row
import org.apache.poi.ss.util.CellRangeAddress
import org.apache.poi.xssf.usermodel.XSSFWorkbook

import snr.keikopos.db.DatabaseHelper

class ListReportGenerator {

    // ─── HTML ────────────────────────────────────────────────

    fun generateHtml(data: ListReportData, outputPath: String) {
        // runBlocking waits for the suspending DAO lookup, and any exception it throws goes to the
        // caller, unlike in buildHtmlString.
        runBlocking {
            val p = DatabaseHelper.getDatabase().perusahaanDao().getPerusahaan()
            // A null company leaves the data unchanged. A null address or phone becomes an empty
            // string, which buildHtml then leaves out of the header.
            val enriched = if (p != null) {
                data.copy(
                    companyName    = p.naPer,
                    companyAddress = p.alamat ?: "",
                    companyPhone   = p.tlp ?: ""
                )
            } else data
            File(outputPath).writeText(buildHtml(enriched))
        }
    }

    /**
     * Gives the same HTML as generateHtml without writing a file. A failing lookup is caught and
     * treated as no company, so the page still renders from the data as passed.
     */
    fun buildHtmlString(data: ListReportData): String {
        val p = runBlocking {
            try { DatabaseHelper.getDatabase().perusahaanDao().getPerusahaan() } catch (_: Exception) { null }
        }
        val enriched = if (p != null) data.copy(
            companyName    = p.naPer,
            companyAddress = p.alamat ?: "",
            companyPhone   = p.tlp ?: ""
        ) else data
        return buildHtml(enriched)
    }

    // ─── PDF (wrapper HTML) ──────────────────────────────────

    fun generatePdf(data: ListReportData, outputPath: String) {
        // Every ".pdf" in the path becomes ".html", so "laporan.pdf" gives "laporan.html". A path
        // without ".pdf" is used as it is, and the HTML is then written to outputPath itself.
        val htmlPath = outputPath.replace(".pdf", ".html")
        generateHtml(data, htmlPath)
    }

    // ─── XLSX (Apache POI) ───────────────────────────────────

    fun generateXlsx(data: ListReportData, outputPath: String) {
        val wb = XSSFWorkbook()
        // Excel limits sheet names to 31 characters and rejects square brackets and \ / ? * :, so
        // the title is cut, its brackets become parentheses and the other characters "-". A blank
        // title falls back to "Laporan".
        val safeName = (data.title.take(31).ifBlank { "Laporan" }).replace('[', '(').replace(']', ')').replace(Regex("[\\\\/?*:]"), "-")
        val sheet = wb.createSheet(safeName)

        // Shared styles, each created once: hS is the dark-blue header with white bold wrapped
        // text, nS formats numbers with thousands grouping and up to two decimals, nBold is the
        // same in bold, bS is bold text and hBS is the light-blue bold group-head cell.
        val fontPutih  = wb.createFont().apply { color = IndexedColors.WHITE.index; bold = true }
        val fontBold   = wb.createFont().apply { bold = true }
        val fontBoldBesar = wb.createFont().apply { bold = true; fontHeightInPoints = 14 }

        val hS  = wb.createCellStyle().apply { fillForegroundColor = IndexedColors.DARK_BLUE.index; fillPattern = FillPatternType.SOLID_FOREGROUND; setFont(fontPutih); wrapText = true }
        val nS  = wb.createCellStyle().apply { dataFormat = wb.createDataFormat().getFormat("#,##0.##") }
        val nBold = wb.createCellStyle().apply { dataFormat = wb.createDataFormat().getFormat("#,##0.##"); setFont(fontBold) }
        val bS  = wb.createCellStyle().apply { setFont(fontBold) }
        val hBS = wb.createCellStyle().apply { fillForegroundColor = IndexedColors.LIGHT_BLUE.index; fillPattern = FillPatternType.SOLID_FOREGROUND; setFont(fontBold) }

        // Caches keyed by the lower-cased style name, so "Danger" and "danger" share one CellStyle
        // and each named style adds one style per kind rather than one per cell.
        val gayaBaris = mutableMapOf<String, CellStyle>()
        val gayaAngka = mutableMapOf<String, CellStyle>()

        // Fills a fresh style from a row style name. "danger", "ok", "warn" and "total" set a fill
        // colour and a bold font, and "section" only sets bold. Every non-blank name, an unknown
        // one too, gets the solid pattern, so an unknown name fills with the style's default
        // foreground colour.
        fun isiGaya(cs: CellStyle, style: String): CellStyle {
            when (style.lowercase()) {
                "danger"   -> { cs.fillForegroundColor = IndexedColors.ROSE.index; cs.setFont(fontBold) }
                "ok"       -> { cs.fillForegroundColor = IndexedColors.LIGHT_GREEN.index; cs.setFont(fontBold) }
                "warn"     -> { cs.fillForegroundColor = IndexedColors.LIGHT_YELLOW.index; cs.setFont(fontBold) }
                "total"    -> { cs.fillForegroundColor = IndexedColors.PALE_BLUE.index; cs.setFont(fontBold) }
                "section"  -> { cs.setFont(fontBold) }
            }
            if (style.isNotBlank()) cs.fillPattern = FillPatternType.SOLID_FOREGROUND
            return cs
        }

        // Gaya baris teks, di-cache per nama gaya
        fun getOrCreateRowStyle(style: String): CellStyle? {
            // A blank name returns null so that writeCell can fall back to bS or no style.
            if (style.isBlank()) return null
            val key = style.lowercase()
            return gayaBaris.getOrPut(key) { isiGaya(wb.createCellStyle(), style) }
        }

        // Gaya baris angka, di-cache per nama gaya
        fun getOrCreateNumericStyle(style: String): CellStyle {
            // writeCell calls this only with non-blank names. The result adds the number format to
            // the row colour.
            val key = style.lowercase()
            return gayaAngka.getOrPut(key) {
                isiGaya(wb.createCellStyle(), style).apply { dataFormat = wb.createDataFormat().getFormat("#,##0.##") }
            }
        }

        // Column count used for the title merge and for default widths: the larger of the header
        // count and the first group's detail-header count, or of the header count and 2 when there
        // are no groups. For example, no groups and 3 headers gives 3, and no groups and no
        // headers gives 2.
        val lebarKolom = data.headers.size.coerceAtLeast(if (data.groups.isNotEmpty()) data.groups[0].detailHeaders.size else 2)
        val tr = sheet.createRow(0)
        tr.createCell(0).setCellValue(data.title)
        tr.getCell(0).cellStyle = wb.createCellStyle().apply { setFont(fontBoldBesar) }
        // POI accepts a merged region only when it spans at least two cells, so a one-column
        // report skips the merge.
        if (lebarKolom > 1) sheet.addMergedRegion(CellRangeAddress(0, 0, 0, lebarKolom - 1))
        // With a blank subtitle, row 1 stays empty, because info rows start at row 2 either way.
        if (data.subtitle.isNotBlank()) { val rs = sheet.createRow(1); rs.createCell(0).setCellValue(data.subtitle) }

        var row = 2
        data.infoBlocks.forEach { b -> val r = sheet.createRow(row++); r.createCell(0).setCellValue(b) }
        // First table row index, used again below for the repeated print row and the freeze pane.
        val startRow = row

        fun setCell(r: Row, c: Int, v: String, s: CellStyle? = null): Cell { val cell = r.createCell(c); cell.setCellValue(v); if (s != null) cell.cellStyle = s; return cell }
        // A value goes in as a number when SelAngkaLaporan.angka returns one for it and its column
        // header. The numeric style is the named style's numeric variant, else nBold when bold,
        // else nS. Text gets the cached row style, else bS when bold, else no style.
        fun writeCell(r: Row, c: Int, v: String, header: String?, bold: Boolean = false, gaya: String = "") {
            val a = SelAngkaLaporan.angka(v, header)
            if (a != null) {
                val s = if (gaya.isNotBlank()) getOrCreateNumericStyle(gaya) else if (bold) nBold else nS
                r.createCell(c).apply { setCellValue(a); cellStyle = s }
            } else {
                val gs = getOrCreateRowStyle(gaya)
                setCell(r, c, v, gs ?: if (bold) bS else null)
            }
        }

        if (data.groups.isEmpty()) {
            val hr = sheet.createRow(row)
            data.headers.forEachIndexed { i, h -> setCell(hr, i, h, hS) }; row++
            data.rows.forEachIndexed { rowIdx, cols ->
                val gaya = data.rowStyles.getOrNull(rowIdx) ?: ""
                // A "section" row passes bold = true, but since its style name is non-blank the
                // cached bold style from isiGaya is what its cells receive.
                val bold = gaya.lowercase() == "section"
                val r = sheet.createRow(row++)
                // Cells past the last header get a null header, and angka then decides without a
                // column name.
                cols.forEachIndexed { i, v -> writeCell(r, i, v, data.headers.getOrNull(i), bold, gaya) }
            }
            if (data.footers.isNotEmpty()) {
                // Leaves one empty row between the data and the footer row.
                row++
                val fr = sheet.createRow(row++)
                // Footers are right-aligned to the header columns. With 5 headers and 2 footers
                // the offset is 3, so the footers land in columns 3 and 4; with more footers than
                // headers the offset is 0.
                val offset = if (data.headers.size > data.footers.size) data.headers.size - data.footers.size else 0
                data.footers.forEachIndexed { i, f -> writeCell(fr, i + offset, f, data.headers.getOrNull(i + offset), true) }
            }
        } else {
            // Each group starts after one empty spacing row.
            data.groups.forEach { grp ->
                row++
                val headR = sheet.createRow(row++)
                // Column 0 of the head row is always text in hBS, even when it parses as a number.
                // The other columns become numbers in nS when angka parses them, and otherwise hBS
                // text.
                grp.headData.forEachIndexed { i, v -> val a = SelAngkaLaporan.angka(v, grp.headColumns.getOrNull(i)); if (a != null && i > 0) setNumericCell(headR, i, a, nS) else setCell(headR, i, v, hBS) }
                val dhR = sheet.createRow(row++)
                grp.detailHeaders.forEachIndexed { i, h -> setCell(dhR, i, h, hS) }
                grp.detailRows.forEachIndexed { detIdx, det ->
                    val gaya = grp.detailRowStyles.getOrNull(detIdx) ?: ""
                    // Detail rows never use the bold flag; their look comes only from
                    // detailRowStyles.
                    val dR = sheet.createRow(row++); det.forEachIndexed { i, v -> writeCell(dR, i, v, grp.detailHeaders.getOrNull(i), false, gaya) }
                }
                // Subtotal cells are written bold with the "total" style, so numbers get the
                // pale-blue numeric variant.
                if (grp.subtotalRow.isNotEmpty()) { val sR = sheet.createRow(row++); grp.subtotalRow.forEachIndexed { i, f -> writeCell(sR, i, f, grp.detailHeaders.getOrNull(i), true, "total") } }
            }
            if (data.footers.isNotEmpty()) {
                row++
                val offset = if (data.headers.size > data.footers.size) data.headers.size - data.footers.size else 0
                val fr = sheet.createRow(row++); data.footers.forEachIndexed { i, f -> writeCell(fr, i + offset, f, data.headers.getOrNull(i + offset), true) }
            }
        }

        // ─── Adaptif lebar kolom ─────────────────────────────
        val hasCustomWidths = data.columnWidths?.isNotEmpty() == true || data.groups.any { !it.detailColumnWidths.isNullOrEmpty() }
        // Widths are given as percentage strings of one total page width of 100.
        if (hasCustomWidths) {
            val total = 100.0
            // With only per-group widths set (top-level null or empty), the top-level widths default
            // to an equal split over lebarKolom columns.
            val widths = data.columnWidths?.takeIf { it.isNotEmpty() } ?: List(lebarKolom) { "%.4f%%".format(100.0 / lebarKolom) }
            // Spans the top-level widths and the longest per-group width list.
            val maxCols = maxOf(widths.size, data.groups.maxOfOrNull { it.detailColumnWidths?.size ?: 0 } ?: 0)
            for (i in 0 until maxCols) {
                // Columns beyond the top-level list reuse its last width.
                val w = (widths.getOrNull(i) ?: widths.last()).trim()
                // A width that does not parse as a number gets an equal share, for example 100 / 5
                // = 20 with five columns.
                val pct = w.removeSuffix("%").toDoubleOrNull() ?: (total / maxCols)
                // POI widths are in 1/256 of a character, over an assumed 160-character page: 25%
                // gives 25 / 100 × 160 × 256 = 10240, which is 40 characters. The bounds keep each
                // column between 3 and 255 characters.
                val excelWidth = (pct / total * 160 * 256).toInt().coerceIn(768, 65280)
                sheet.setColumnWidth(i, excelWidth)
            }
        } else {
            // At least four columns are auto-sized, even for narrower reports.
            val maxCols = maxOf(lebarKolom, 4)
            for (i in 0 until maxCols) {
                // A failure while sizing one column leaves that column at its default width, and
                // the loop goes on to the next.
                runCatching { sheet.autoSizeColumn(i) }
            }
        }

        // ── Kertas + orientasi (sesuai pilihan user) ──
        val paperXlsx = data.paper ?: ReportPaper.dariLandscape(data.landscape)
        // When no paper is set, ReportPaper.dariLandscape picks one from the landscape flag. Both
        // legal variants map to legal paper and every other choice to A4.
        sheet.printSetup.paperSize = when (paperXlsx) {
            ReportPaper.LEGAL_PORTRAIT, ReportPaper.LEGAL_LANDSCAPE -> PrintSetup.LEGAL_PAPERSIZE
            else                             -> PrintSetup.A4_PAPERSIZE
        }
        sheet.printSetup.landscape = paperXlsx.landscape
        // ── Skala cetak: lebar kolom dimuat dalam satu halaman ──
        sheet.fitToPage = true
        // fitWidth 1 with fitHeight 0 scales the print to one page wide while allowing as many
        // pages as needed in height.
        sheet.printSetup.fitWidth = 1
        sheet.printSetup.fitHeight = 0
        // A1 references are 1-based, so "A${startRow + 1}" is the 0-based row startRow. In the
        // flat layout that row is the header row, and it then repeats at the top of each printed
        // page.
        sheet.repeatingRows = CellRangeAddress.valueOf("A${startRow + 1}:A${startRow + 1}")
        // Freezes every row above index startRow + 1: the title, subtitle, info rows and, in the
        // flat layout, the header row.
        sheet.createFreezePane(0, startRow + 1)
        sheet.setAutobreaks(true)

        // The stream is closed by use before the workbook itself is closed.
        FileOutputStream(outputPath).use { wb.write(it) }
        wb.close()
    }

    private fun setNumericCell(r: Row, c: Int, v: Double, s: CellStyle): Cell =
        r.createCell(c).apply { setCellValue(v); cellStyle = s }

    // ─── CSV ─────────────────────────────────────────────────

    fun generateCsv(data: ListReportData, outputPath: String) {
        val sb = StringBuilder()
        // Each list becomes one CSV line through BarisCsv.kolom, so the title, subtitle and every
        // info block each fill a single-column line.
        sb.appendLine(BarisCsv.kolom(listOf(data.title)))
        if (data.subtitle.isNotBlank()) sb.appendLine(BarisCsv.kolom(listOf(data.subtitle)))
        data.infoBlocks.forEach { sb.appendLine(BarisCsv.kolom(listOf(it))) }
        // An empty line separates the preamble from the table.
        sb.appendLine()
        if (data.groups.isEmpty()) {
            if (data.headers.isNotEmpty()) sb.appendLine(BarisCsv.kolom(data.headers))
            data.rows.forEach { sb.appendLine(BarisCsv.kolom(it)) }
            // Unlike in the spreadsheet, footers here are not offset; each one takes its own
            // single-column line.
            if (data.footers.isNotEmpty()) { sb.appendLine(); data.footers.forEach { sb.appendLine(BarisCsv.kolom(listOf(it))) } }
        } else {
            data.groups.forEach { grp ->
                sb.appendLine()
                // Each group writes the head column names, then the head values, then the detail
                // headers, so the head data keeps its labels in the CSV.
                sb.appendLine(BarisCsv.kolom(grp.headColumns))
                sb.appendLine(BarisCsv.kolom(grp.headData))
                sb.appendLine(BarisCsv.kolom(grp.detailHeaders))
                grp.detailRows.forEach { sb.appendLine(BarisCsv.kolom(it)) }
                if (grp.subtotalRow.isNotEmpty()) sb.appendLine(BarisCsv.kolom(grp.subtotalRow))
                // A line of four commas closes each group block.
                sb.appendLine(",,,,")
            }
            if (data.footers.isNotEmpty()) { sb.appendLine(); data.footers.forEach { sb.appendLine(BarisCsv.kolom(listOf(it))) } }
        }
        File(outputPath).writeText(sb.toString())
    }

    // ─── HTML builder ────────────────────────────────────────

    private fun buildHtml(data: ListReportData): String {
        val sb = StringBuilder()
        // The @page rule always asks for A4 landscape, whatever paper the data selects.
        sb.appendLine("""<!DOCTYPE html><html><head><meta charset="UTF-8"/>
<style>
@page{size:A4 landscape;margin:8mm;}
*{box-sizing:border-box;}
body{font-family:'Segoe UI',Arial,sans-serif;font-size:11pt;margin:0;padding:0;color:#222;}
.paper{background:white;max-width:100%;width:297mm;margin:8px auto;padding:4mm 6mm;box-shadow:0 2px 12px rgba(0,0,0,0.15);border-radius:2px;}.header h1{font-size:14pt;margin:0;color:#1a237e;}
.paper+.paper{page-break-before:always;margin-top:16px;}
.header{text-align:center;margin-bottom:6px;padding-bottom:3px;border-bottom:2px solid #1a237e;}
.header h1{font-size:12pt;margin:0;color:#1a237e;}
.header .info{font-size:5.5pt;color:#555;margin-top:2px;}
.header .alamat{font-size:5.5pt;color:#777;}
.subtitle{font-size:6pt;color:#777;text-align:center;margin-bottom:3px;}
.info-blocks{margin:4px auto 8px;display:flex;flex-wrap:wrap;gap:4px;justify-content:center;}
.info-chip{background:#eef3fb;border:1px solid #c9d6e8;border-radius:6px;padding:2px 8px;font-size:5.5pt;color:#2b3a5c;font-weight:600;}
table{width:100%;border-collapse:collapse;margin-bottom:2px;}
th,td{border:1px solid #bbb;padding:1.5px 2px;text-align:left;word-wrap:break-word;}
th{background:#e8eaf6;font-size:10pt;font-weight:bold;color:#1a237e;text-align:center;vertical-align:middle;}
td{font-size:11pt;}
tr:nth-child(even){background:#f9f9f9;}
.total-row td{font-weight:bold;background:#e8eaf6;color:#1a237e;}
.grand-total td{color:#222;font-weight:bold;font-size:6.5pt;}
.text-right{text-align:right;}
.center{text-align:center;}
.alamat{font-size:5pt;color:#777;}
.telp{font-size:5pt;color:#555;}
.footer{margin-top:8px;padding-top:3px;border-top:1px solid #ccc;font-size:5.5pt;color:#888;text-align:center;}
@media print{body{background:white;padding:0;}.paper{box-shadow:none;border-radius:0;margin:0;padding:8mm 10mm;width:auto;min-height:auto;}}
</style></head>
<body style="background:#e0e0e0;">""")

        // A non-blank company name moves the title into a smaller subtitle line under the company
        // header. Without one, the title becomes the heading itself.
        val hasCompanyHeader = data.companyName.isNotBlank()
        if (hasCompanyHeader) {
            sb.append("""<div class="paper">""")
            sb.append("""<div class="header"><h1>${esc(data.companyName)}</h1>""")
            if (data.companyAddress.isNotBlank()) sb.append("""<div class="info">${esc(data.companyAddress)}</div>""")
            if (data.companyPhone.isNotBlank()) sb.append("""<div class="info">Telp: ${esc(data.companyPhone)}</div>""")
            sb.append("""<div class="subtitle" style="margin-top:4px;">${esc(data.title)}</div>""")
            if (data.subtitle.isNotBlank()) sb.append("""<div class="subtitle">${esc(data.subtitle)}</div>""")
            sb.append("""</div>""")
        } else {
            sb.append("""<div class="paper"><div class="header"><h1>${esc(data.title)}</h1></div>""")
            if (data.subtitle.isNotBlank()) sb.appendLine("""<p class="subtitle">${esc(data.subtitle)}</p>""")
        }

        if (data.infoBlocks.isNotEmpty()) {
            sb.append("""<div class="info-blocks">""")
            data.infoBlocks.forEach { sb.append("""<span class="info-chip">${esc(it)}</span>""") }
            sb.append("""</div>""")
        }

        if (data.groups.isNotEmpty()) {
            data.groups.forEach { grp ->
                sb.append("""<div class="group-section">""")
                // A group's head values are joined into one bar separated by " | ", without their
                // column names.
                sb.append("""<div class="head-bar">${grp.headData.joinToString(" | ") { esc(it) }}</div>""")
                sb.append("""<table class="detail-table"><thead><tr>""")
                grp.detailHeaders.forEach { sb.append("<th>${esc(it)}</th>") }
                sb.append("</tr></thead><tbody>")
                grp.detailRows.forEach { det ->
                    sb.append("<tr>")
                    // A cell is right-aligned when it parses as a number once dots are removed and
                    // the comma becomes a decimal point: "1.234,5" becomes "1234.5" and counts,
                    // while "Rp 1.000" does not.
                    det.forEach { v -> val isNum = v.replace(".", "").replace(",", ".").toDoubleOrNull() != null; sb.append(if (isNum) """<td class="text-right">${esc(v)}</td>""" else "<td>${esc(v)}</td>") }
                    sb.append("</tr>")
                }
                if (grp.subtotalRow.isNotEmpty()) {
                    sb.append("<tr class=\"total-row\">")
                    grp.subtotalRow.forEach { v -> val isNum = v.replace(".", "").replace(",", ".").toDoubleOrNull() != null; sb.append(if (isNum) """<td class="text-right">${esc(v)}</td>""" else "<td>${esc(v)}</td>") }
                    sb.append("</tr>")
                }
                sb.append("</tbody></table>")
                sb.append("</div>")
            }
        } else {
            sb.appendLine("<table><thead><tr>")
            // A column width, when given, goes straight into the header cell's width attribute, so
            // a "25%" entry becomes width="25%".
            data.headers.forEachIndexed { i, h -> val w = data.columnWidths?.getOrNull(i)?.let { " width=\"$it\"" } ?: ""; sb.append("<th$w>${esc(h)}</th>") }
            sb.appendLine("</tr></thead><tbody>")
            data.rows.forEach { row ->
                sb.append("<tr>")
                row.forEach { v -> val isNum = v.replace(".", "").replace(",", ".").toDoubleOrNull() != null; sb.append(if (isNum) """<td class="text-right">${esc(v)}</td>""" else "<td>${esc(v)}</td>") }
                sb.append("</tr>")
            }
            if (data.footers.isNotEmpty()) {
                sb.append("<tr class=\"total-row\">")
                // Footers are aligned to the last header columns, as in the spreadsheet, with empty
                // cells before them. The first column stays left-aligned; every later footer
                // column is right-aligned.
                data.footers.forEachIndexed { i, f -> val offs = if (data.headers.size > data.footers.size) (data.headers.size - data.footers.size) else 0; val col = i + offs; if (i == 0) repeat(offs) { sb.append("<td></td>") }; sb.append(if (col == 0) "<td>$f</td>" else "<td class=\"text-right\">$f</td>") }
                sb.append("</tr>")
            }
            sb.appendLine("</tbody></table>")
        }
        // Closes the footer, the paper block and the document in one line.
        sb.appendLine("<div class='footer'>KeikoPOS — Contoh Usaha Digital</div></div></body></html>")
        return sb.toString()
    }

    /**
     * "&" is replaced first so that the entities added by the later replacements are not escaped
     * again; "<" becomes "&lt;" and not "&amp;lt;".
     */
    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
