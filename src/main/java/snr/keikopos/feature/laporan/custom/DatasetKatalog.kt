/*
 * Describes what the custom-report wizard can offer: two datasets, penjualan and pembelian, each
 * listing a head's six fields with a display label and a type, plus the aggregate and
 * filter-operator choices. It also turns a saved spec's paper choice into a ReportPaper and
 * estimates how many pixels of that paper's width are left for column content.
 */
package snr.keikopos.feature.laporan.custom

import snr.keikopos.feature.laporan.generator.ReportPaper

enum class KolomTipe { TEKS, UANG, QTY, TANGGAL }

data class KolomDef(val key: String, val label: String, val tipe: KolomTipe)

data class DatasetDef(val id: String, val nama: String, val kolom: List<KolomDef>)

/** Dataset yang ditawarkan wizard: satu per jenis head transaksi di snr.keikopos.db. */
val DATASET_KATALOG = listOf(datasetHead("penjualan", "Penjualan", "Customer"), datasetHead("pembelian", "Pembelian", "Supplier"))

/** A head's fields; [lawan] names the counterpart, whose code is `lawan` and name `namaLawan`. */
private fun datasetHead(id: String, nama: String, lawan: String) = DatasetDef(
    id, nama, listOf(
        KolomDef("tanggal", "Tanggal", KolomTipe.TANGGAL),
        KolomDef("noTrx", "No Nota", KolomTipe.TEKS),
        KolomDef(lawan.lowercase(), "Kode $lawan", KolomTipe.TEKS),
        KolomDef("nama$lawan", lawan, KolomTipe.TEKS),
        KolomDef("total", "Total", KolomTipe.UANG),
        KolomDef("ppn", "PPN", KolomTipe.UANG),
    )
)

/**
 * A linear search; an unknown id gives null.
 */
fun datasetKatalog(id: String): DatasetDef? = DATASET_KATALOG.firstOrNull { it.id == id }

val OPSI_AGGREGASI: Set<String> = setOf("SUM", "AVG", "MIN", "MAX", "COUNT")

/** Operator filter kolom; `=` bawaan, `BETWEEN` memakai nilai kedua. */
val OPSI_FILTER: List<String> = listOf("=", "!=", "<", "<=", ">", ">=", "LIKE", "BETWEEN")

fun paperDariSpec(spec: CustomReportSpec): ReportPaper {
    // Only the exact text LANDSCAPE turns the page. A null kertas, or any ukuran other than LEGAL,
    // falls back to A4.
    val landscape = spec.kertas?.orientasi == "LANDSCAPE"
    return when (spec.kertas?.ukuran) {
        "LEGAL" -> if (landscape) ReportPaper.LEGAL_LANDSCAPE else ReportPaper.LEGAL_PORTRAIT
        else -> if (landscape) ReportPaper.A4_LANDSCAPE else ReportPaper.A4_PORTRAIT
    }
}

/**
 * Anggaran lebar (px, 96 px per inci) untuk kolom: lebar kertas dikurangi margin halaman 8mm kiri
 * dan kanan, lalu padding (2px kiri + kanan) dan border (1px) tiap kolom.
 */
fun anggaranLebarKertas(paper: ReportPaper, jumlahKolom: Int): Int {
    val lebarMm = when (paper) {
        ReportPaper.A4_PORTRAIT -> 210.0
        ReportPaper.A4_LANDSCAPE -> 297.0
        ReportPaper.LEGAL_PORTRAIT -> 215.9
        ReportPaper.LEGAL_LANDSCAPE -> 355.6
    }
    // Example for A4 portrait with 6 columns: (210 − 16) / 25.4 × 96 = 733.2, truncated to 733,
    // minus 6 × 5 = 30, gives 703.
    return ((lebarMm - 2 * 8) / 25.4 * 96).toInt() - jumlahKolom * 5
}
