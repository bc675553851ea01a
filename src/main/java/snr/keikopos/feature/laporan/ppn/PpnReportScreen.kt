/*
 * Builds and shows the PPN Keluaran and PPN Masukan reports for a period. muatLaporanPpn reads the
 * period's heads and their returns, negates the returns and sorts them by date. It turns each into
 * a row of date, note number, counterpart name, DPP, PPN and total, with sums in the footer.
 * PpnReportScreen loads that data on demand, draws it as a fixed-width table, and lets
 * eksporLaporanPpn write it as HTML, PDF, Excel or CSV in the working folder.
 */
package snr.keikopos.feature.laporan.ppn

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.io.File
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import kotlinx.coroutines.launch
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.generator.ListReportGenerator
import snr.keikopos.feature.laporan.helper.petaLawanTransaksi
import snr.keikopos.util.DateTimeUtils

/**
 * judul becomes the title and lawan the counterpart column header; KELUARAN reads sales and
 * MASUKAN reads purchases.
 */
enum class PpnReportType(val judul: String, val lawan: String) {
    KELUARAN("Laporan PPN Keluaran", "Customer"),
    MASUKAN("Laporan PPN Masukan", "Supplier"),
}

/**
 * One head or return, with returns already negated so that the sums net them out.
 */
private class BarisPpn(val tanggal: String, val noTrx: String, val total: Double, val ppn: Double)

/**
 * Up to two decimals, with grouping dots and a decimal comma: 1234567.5 prints as 1.234.567,5, and
 * 100 prints as 100.
 */
private val formatAngka = DecimalFormat("#,##0.##", DecimalFormatSymbols().apply {
    groupingSeparator = '.'; decimalSeparator = ','; minusSign = '-'
})

/** Amounts in the Indonesian form (1.234.567,5) that SelAngkaLaporan reads back. */
private fun angka(v: Double) = formatAngka.format(v)

/** The period's heads and returns (negative), each named through petaLawanTransaksi, as one report. */
suspend fun muatLaporanPpn(type: PpnReportType, dari: String, sampai: String): ListReportData {
    // Counterpart names are looked up by note number in this map, not taken from the heads' own
    // joined names.
    val peta = petaLawanTransaksi(dari, sampai)
    val src = RepositoryHelper.sumberDataLaporan
    val db = DatabaseHelper.database
    // Returns enter with total and ppn negated. For example, a return with total 111 and ppn 11
    // adds −111 and −11 to the footer sums.
    val baris = when (type) {
        PpnReportType.KELUARAN ->
            src.jualHeads(dari, sampai).map { BarisPpn(it.tanggal, it.noTrx, it.total, it.ppn) } +
                db.returJualDao().selectHeadsByPeriod(dari, sampai).map { BarisPpn(it.tanggal, it.noTrx, -it.total, -it.ppn) }
        PpnReportType.MASUKAN ->
            src.beliHeads(dari, sampai).map { BarisPpn(it.tanggal, it.noTrx, it.total, it.ppn) } +
                db.returBeliDao().selectHeadsByPeriod(dari, sampai).map { BarisPpn(it.tanggal, it.noTrx, -it.total, -it.ppn) }
    }.sortedBy { it.tanggal }
    // sortedBy is stable, so on the same date the sales or purchases stay ahead of the returns,
    // each in note order. KELUARAN rows take the note's customer, and MASUKAN rows take its
    // supplier.
    val rows = baris.map {
        val lawan = if (type == PpnReportType.KELUARAN) peta.customer(it.noTrx) else peta.supplier(it.noTrx)
        // DPP is total minus ppn: a total of 111 with ppn 11 shows DPP 100.
        listOf(it.tanggal, it.noTrx, lawan, angka(it.total - it.ppn), angka(it.ppn), angka(it.total))
    }
    // The sums run over the raw doubles, not the formatted text, so rounding in the rows does not
    // build up in the footer.
    val total = baris.sumOf { it.total }
    val ppn = baris.sumOf { it.ppn }
    // There are four footers against six headers, so they line up under the last four columns,
    // with TOTAL under the counterpart.
    return ListReportData(
        title = type.judul,
        subtitle = "Periode $dari s/d $sampai",
        headers = listOf("Tanggal", "No Nota", type.lawan, "DPP", "PPN", "Total"),
        rows = rows,
        footers = listOf("TOTAL", angka(total - ppn), angka(ppn), angka(total)),
    )
}

/** Writes [data] as [ext] in the working folder and returns the path that was written. */
fun eksporLaporanPpn(data: ListReportData, type: PpnReportType, dari: String, sampai: String, ext: String): String {
    // The name comes from the type and the period, as in masukan_ppn_<dari>_sd_<sampai>.csv,
    // resolved against the working folder.
    val path = File("${type.name.lowercase()}_ppn_${dari}_sd_$sampai.$ext").absolutePath
    val gen = ListReportGenerator()
    // Any ext other than html, pdf or xlsx is written as CSV, though the file name keeps the ext
    // given.
    when (ext) {
        "html" -> gen.generateHtml(data, path)
        // The PDF wrapper writes HTML beside the .pdf name.
        "pdf" -> return path.replace(".pdf", ".html").also { gen.generatePdf(data, path) }
        "xlsx" -> gen.generateXlsx(data, path)
        else -> gen.generateCsv(data, path)
    }
    return path
}

@Composable
fun PpnReportScreen(type: PpnReportType, onKembali: () -> Unit) {
    // Both bounds start as today's date, so the first load covers a single day.
    var dari by remember { mutableStateOf(DateTimeUtils.getCurrentDateString()) }
    var sampai by remember { mutableStateOf(DateTimeUtils.getCurrentDateString()) }
    var data by remember { mutableStateOf<ListReportData?>(null) }
    // The period the shown data was loaded with. Exports use it, so editing the fields after
    // loading does not rename an export.
    var periode by remember { mutableStateOf(dari to sampai) }
    var pesan by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    Column(Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onKembali) { Text("← Kembali") }
            Text(type.judul, style = MaterialTheme.typography.h6)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(dari, { dari = it }, label = { Text("Dari") }, singleLine = true, modifier = Modifier.width(160.dp))
            OutlinedTextField(sampai, { sampai = it }, label = { Text("Sampai") }, singleLine = true, modifier = Modifier.width(160.dp))
            Button(onClick = {
                scope.launch {
                    // The trimmed bounds are captured once, so the query, the stored periode and
                    // the exports all use the same text.
                    val p = dari.trim() to sampai.trim()
                    // On failure the previous data stays on screen and only the message changes.
                    runCatching { muatLaporanPpn(type, p.first, p.second) }
                        .onSuccess { data = it; periode = p; pesan = "" }
                        .onFailure { pesan = "Gagal memuat: ${it.message}" }
                }
            }) { Text("Tampilkan") }
        }
        data?.let { d ->
            if (d.rows.isEmpty()) {
                Text("Tidak ada transaksi pada periode ini")
            } else {
                Column(Modifier.horizontalScroll(rememberScrollState())) {
                    // One width per header column. The footer row gets 6 − 4 = 2 blank cells
                    // first, so its four values fill the last columns.
                    val lebar = listOf(110, 110, 180, 120, 110, 120)
                    @Composable
                    fun Baris(sel: List<String>, tebal: Boolean) = Row {
                        sel.forEachIndexed { i, v ->
                            Text(v, Modifier.width(lebar[i].dp).padding(4.dp),
                                fontWeight = if (tebal) FontWeight.Bold else FontWeight.Normal)
                        }
                    }
                    Baris(d.headers, true)
                    Divider()
                    d.rows.forEach { Baris(it, false) }
                    Divider()
                    // Footers stand under the last header columns, as in the exports.
                    Baris(List(d.headers.size - d.footers.size) { "" } + d.footers, true)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Export runs directly in the click handler, and the message shows either the
                    // written path or the error.
                    listOf("HTML" to "html", "PDF" to "pdf", "Excel" to "xlsx", "CSV" to "csv").forEach { (label, ext) ->
                        OutlinedButton(onClick = {
                            pesan = runCatching { "Tersimpan: " + eksporLaporanPpn(d, type, periode.first, periode.second, ext) }
                                .getOrElse { "Gagal ekspor: ${it.message}" }
                        }) { Text(label) }
                    }
                }
            }
        }
        if (pesan.isNotBlank()) Text(pesan)
    }
}
