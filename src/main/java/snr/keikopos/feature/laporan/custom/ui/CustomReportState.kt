package snr.keikopos.feature.laporan.custom.ui

import snr.keikopos.feature.laporan.custom.CustomReportSpec
import snr.keikopos.feature.laporan.custom.DatasetDef
import snr.keikopos.feature.laporan.custom.FilterKolomSpec
import snr.keikopos.feature.laporan.custom.FilterSpec
import snr.keikopos.feature.laporan.custom.GrupSpec
import snr.keikopos.feature.laporan.custom.KertasSpec
import snr.keikopos.feature.laporan.custom.KolomSpec
import snr.keikopos.feature.laporan.custom.KolomTipe
import snr.keikopos.feature.laporan.custom.OPSI_AGGREGASI
import snr.keikopos.feature.laporan.custom.OPSI_FILTER
import snr.keikopos.feature.laporan.custom.PeriodeSpec
import snr.keikopos.feature.laporan.custom.SortSpec
import snr.keikopos.feature.laporan.custom.anggaranLebarKertas
import snr.keikopos.feature.laporan.custom.datasetKatalog
import snr.keikopos.feature.laporan.custom.paperDariSpec
import snr.keikopos.util.DateTimeUtils

/**
 * State wizard pembuat laporan kustom; [langkah] menandai langkah yang sedang aktif.
 */
data class CustomReportState(
    val langkah: Int = 1,
    val datasetId: String = "",
    val nama: String = "",
    val keterangan: String = "",
    val kolom: List<KolomSpec> = emptyList(),
    val filterKolom: List<FilterKolomSpec> = emptyList(),
    val periode: PeriodeSpec = PeriodeSpec(),
    val groupBy: List<GrupSpec> = emptyList(),
    val sort: List<SortSpec> = emptyList(),
    val kertas: KertasSpec = KertasSpec(),
    val publik: Boolean = false
)

/** Jumlah langkah wizard = [JUDUL_LANGKAH].size. */
const val JUMLAH_LANGKAH = 5

val JUDUL_LANGKAH = listOf("Dataset", "Kolom", "Filter", "Grup & Urut", "Kertas & Simpan")

// ─── fungsi-fungsi MURNI (JUnit-able) ───────────────────────────────────────

/** Tipe `KolomTipe` milik kolom `key` DATASET TERPILIH, fallback TEKS. */
fun tipeKolomState(state: CustomReportState, key: String): KolomTipe =
    datasetKatalog(state.datasetId)?.kolom?.firstOrNull { it.key == key }?.tipe ?: KolomTipe.TEKS

/**
 * Agregasi hanya untuk kolom angka/tanggal — teks kosong. [OPSI_AGGREGASI] adalah
 * himpunan GLOBAL; wizard MEMBATASI per tipe supaya panel menu sesuai tipe.
 */
fun agregasiSahKolom(tipe: KolomTipe): Set<String> = when (tipe) {
    KolomTipe.UANG, KolomTipe.QTY -> OPSI_AGGREGASI
    KolomTipe.TANGGAL -> setOf("MIN", "MAX", "COUNT")
    KolomTipe.TEKS -> emptySet()
}

/**
 * `urutan` is the 1-based list position. Entries that already match are kept as they are rather
 * than copied.
 */
fun rapikanUrutan(kolom: List<KolomSpec>): List<KolomSpec> =
    kolom.mapIndexed { i, k -> if (k.urutan == i + 1) k else k.copy(urutan = i + 1) }

/**
 * Gate "Next": langkah 1 butuh dataset + judul; langkah 2 minimal satu
 * kolom aktif (`aktif == true`); langkah 3–5 SELALU bisa Next (semua opsional).
 */
fun bolehLanjut(state: CustomReportState): Boolean = when (state.langkah) {
    // A name made only of spaces does not pass.
    1 -> datasetKatalog(state.datasetId) != null && state.nama.isNotBlank()
    2 -> state.kolom.any { it.aktif }
    in 3..JUMLAH_LANGKAH -> true
    else -> false   // langkah luar batas 1..JUMLAH_LANGKAH
}

/**
 * Apakah step-indicator BOLEH menandai [target]: semua langkah SEBELUMNYA (1..target-1)
 * harus lulus [bolehLanjut]-nya masing-masing — supaya step-indicator tidak bisa melompati
 * langkah wajib (pilih dataset+nama dulu, lalu kolom), konsisten dengan gate tombol "Lanjut".
 */
fun bolehLangkahKe(state: CustomReportState, target: Int): Boolean {
    if (target !in 1..JUMLAH_LANGKAH) return false
    // Each earlier step is checked by evaluating `bolehLanjut` as if the wizard were on that step.
    // For target 1 the range is empty, so the result is always true.
    return (1 until target).all { step -> bolehLanjut(state.copy(langkah = step)) }
}

/**
 * Out-of-range steps are clamped to 1..JUMLAH_LANGKAH rather than rejected.
 */
fun langkahKe(state: CustomReportState, langkah: Int): CustomReportState =
    state.copy(langkah = langkah.coerceIn(1, JUMLAH_LANGKAH))

/** Merakit state → [CustomReportSpec] SAAT simpan. */
fun specDari(state: CustomReportState): CustomReportSpec {
    val katalog = datasetKatalog(state.datasetId)
    val kolom = rapikanUrutan(state.kolom)
    // periode.kolom diikat ke kolom TIPE TANGGAL pertama milik dataset — kalau
    // dataset tidak punya kolom tanggal, periode null.
    val periodeKolom = katalog?.kolom?.firstOrNull { it.tipe == KolomTipe.TANGGAL }?.key
    // Any `kolom` already stored in `state.periode` is replaced. If the dataset has no date
    // column, the period is dropped even when `dari`/`sampai` are set.
    val periode = if (periodeKolom != null) state.periode.copy(kolom = periodeKolom) else null
    // filterKolom/groupBy/sort disaring terhadap key katalog dataset SAAT INI, supaya
    // spec bebas key yang tidak ada di dataset.
    val keyDataset = katalog?.kolom?.map { it.key }?.toSet() ?: emptySet()
    // If the dataset is unknown, `keyDataset` is empty and every filter, group and sort is
    // dropped. `kolom` itself is not filtered.
    val filterKolom = state.filterKolom.filter { it.key in keyDataset }
    val groupBy = state.groupBy.filter { it.key in keyDataset }
    val sort = state.sort.filter { it.key in keyDataset }
    val columnWidths = lebarKolomBawaan(kolom, katalog, state.kertas, state.groupBy)
    return CustomReportSpec(
        1, state.nama.trim(), null, state.datasetId, state.kertas,
        FilterSpec(periode = periode, filterKolom = filterKolom),
        kolom, groupBy, sort, emptyList(),
        columnWidths,
        "GRAND TOTAL",
    )
}

/**
 * Lebar kolom BAWAAN (px) dari TIPE + LABEL kolom:
 *  1. lebar dasar berdasar tipe+label ([lebarDasarKolom]);
 *  2. kolom yang dirender = kolom aktif yang bukan kolom `groupBy`;
 *  3. selama total lebar kolom yang dirender melebihi [anggaranLebarKertas],
 *     kolom terlebar yang masih di atas lantainya ([lantaiLebar]) disusutkan
 *     paling banyak 10px per putaran (maks 10000 putaran).
 */
fun lebarKolomBawaan(
    kolom: List<KolomSpec>,
    katalog: DatasetDef?,
    kertas: KertasSpec,
    groupBy: List<GrupSpec>,
): List<String> {
    fun tipe(key: String): KolomTipe =
        katalog?.kolom?.firstOrNull { it.key == key }?.tipe ?: KolomTipe.TEKS
    // Widths are computed for every column, including inactive and grouped ones, so the result
    // stays index-aligned with `kolom`. Only the `render` indices are ever shrunk.
    val lebar = kolom.map { k -> lebarDasarKolom(k.label, tipe(k.key)) }.toMutableList()
    val grupKey = groupBy.map { it.key }.toSet()
    val render = kolom.indices.filter { kolom[it].aktif && kolom[it].key !in grupKey }
    if (render.isNotEmpty()) {
        // This spec is built only to carry `kertas` into `paperDariSpec`. Every other field keeps
        // its default.
        val anggaran = anggaranLebarKertas(paperDariSpec(CustomReportSpec(kertas = kertas)), render.size)
        var total = render.sumOf { lebar[it] }
        var putaran = 0
        // Each round trims only the widest render column still above its floor. Example: widths
        // 130 ("Tanggal", floor 125) and 115 ("No Nota", floor 105) against a budget of 230. The
        // first round cuts 130 by 5 to reach its floor, giving 240. The second cuts 115 by 10,
        // giving 230, and the loop ends. It also stops when no column is above its floor, so the
        // total can stay over budget.
        while (total > anggaran && putaran < 10000) {
            putaran++
            val kandidat = render
                .filter { lebar[it] > lantaiLebar(kolom[it].label, tipe(kolom[it].key)) }
                .maxByOrNull { lebar[it] } ?: break
            val lantai = lantaiLebar(kolom[kandidat].label, tipe(kolom[kandidat].key))
            // The cut never exceeds the room above the floor, the remaining excess, or 10px. So a
            // column never drops below its floor, and shrinking never pushes the total below the
            // budget.
            val kurang = minOf(lebar[kandidat] - lantai, minOf(total - anggaran, 10))
            lebar[kandidat] = lebar[kandidat] - kurang
            total -= kurang
        }
    }
    return lebar.map { "${it}px" }
}

/** Lebar minimum kolom ini saat disusutkan (lihat [lebarKolomBawaan]). */
private fun lantaiLebar(label: String, tipe: KolomTipe): Int {
    val l = label.lowercase().trim()
    return when {
        // A floor at or above the base width means that column never shrinks. "Disc" starts at 55
        // against a floor of 60, so it stays at 55.
        l == "tanggal" || l.startsWith("tgl") || tipe == KolomTipe.TANGGAL -> 125
        l.contains("nota") || l.contains("faktur") || l.contains("no. trx") || l.contains("no trx") -> 105
        tipe == KolomTipe.QTY -> 40
        else -> 60
    }
}

/** Lebar dasar satu kolom dalam px (lihat [lebarKolomBawaan]). */
private fun lebarDasarKolom(label: String, tipe: KolomTipe): Int {
    val l = label.lowercase().trim()
    return when {
        // The first matching branch wins, so order matters. "Kode Barcode" gets 110 because
        // barcode is checked before kode, and "Total Qty" gets 90 because total is checked before
        // qty.
        l == "tanggal" || l.startsWith("tgl") -> 130
        l.contains("nota") || l.contains("faktur") || l.contains("no. trx") || l.contains("no trx") -> 115
        l.contains("barcode") -> 110
        l.contains("kode") -> 90
        l.contains("subtotal") || l.contains("total") || l.contains("jumlah") -> 90
        l.contains("customer") || l.contains("supplier") || l.contains("lawan") -> 140
        l.contains("hpp") || l.contains("harga") -> 65
        l.contains("disc") -> 55
        l.contains("qty") -> 45
        l == "sat" || l.startsWith("satuan") -> 45
        l == "lok" || l == "lokasi" -> 40
        else -> when (tipe) {
            KolomTipe.UANG -> 80
            KolomTipe.QTY -> 50
            KolomTipe.TANGGAL -> 130
            KolomTipe.TEKS -> 110
        }
    }
}

/** Total lebar kolom yang dirender + anggaran lebar kertasnya (px). */
fun lebarDanAnggaran(state: CustomReportState): Pair<Int, Int> {
    // This goes through `specDari`, so the total reflects the same key filtering and renumbering
    // applied at save time.
    val spec = specDari(state)
    val grupKey = spec.groupBy.map { it.key }.toSet()
    val render = spec.kolom.filter { it.aktif && it.key !in grupKey }
    val anggaran = anggaranLebarKertas(paperDariSpec(spec), render.size)
    // Widths are found by the key's first index in `spec.kolom`. A missing or non-numeric entry
    // counts as 0.
    val total = render.sumOf { k ->
        spec.columnWidths.getOrNull(spec.kolom.indexOfFirst { it.key == k.key })
            ?.removeSuffix("px")?.toIntOrNull() ?: 0
    }
    return total to anggaran
}

/**
 * Tambah [key] sebagai kolom TERPILIH — CUMA dari `KolomDef` katalog dataset
 * terpilih. Duplikat / key tak-dikenal di dataset ini → state tak berubah.
 */
fun tambahKolom(state: CustomReportState, key: String): CustomReportState {
    if (state.kolom.any { it.key == key }) return state   // duplikat diabaikan
    val def = datasetKatalog(state.datasetId)?.kolom?.firstOrNull { it.key == key } ?: return state
    // Using size + 1 relies on `urutan` staying contiguous. Removal and reordering maintain that
    // through `rapikanUrutan`.
    val baru = KolomSpec(
        key = def.key, label = def.label, urutan = state.kolom.size + 1,
        agregasi = null, aktif = true,
    )
    return state.copy(kolom = state.kolom + baru)
}

/** Pindah kolom dari [dari] ke [ke] (indeks), urutan diratakan ulang. */
fun pindahKolom(state: CustomReportState, dari: Int, ke: Int): CustomReportState {
    val daftar = state.kolom.toMutableList()
    if (dari !in daftar.indices) return state
    // The `dari` range check runs first, which also covers an empty list. There `lastIndex` is -1,
    // and `coerceIn(0, -1)` would throw.
    val tujuan = ke.coerceIn(0, daftar.lastIndex)
    if (dari == tujuan) return state
    val item = daftar.removeAt(dari)
    daftar.add(tujuan, item)
    return state.copy(kolom = rapikanUrutan(daftar))
}

/**
 * Hapus kolom [key] dari seleksi; `groupBy`/`sort`/`filterKolom` yang merujuk
 * kolom ini ikut dibersihkan — supaya TIDAK ada rujukan fantom.
 */
fun hapusKolom(state: CustomReportState, key: String): CustomReportState {
    if (state.kolom.none { it.key == key }) return state
    val kolomBaru = rapikanUrutan(state.kolom.filter { it.key != key })
    val grupBaru = state.groupBy.filter { it.key != key }
    val sortBaru = state.sort.filter { it.key != key }
    val filterBaru = state.filterKolom.filter { it.key != key }
    return state.copy(kolom = kolomBaru, filterKolom = filterBaru, groupBy = grupBaru, sort = sortBaru)
}

/**
 * Ganti dataset: KOSONGKAN pilihan kolom/filter/grup/sort, reset periode ke
 * kolom tanggal dataset baru, tapi SIMPAN `nama`. Ganti ke dataset SAMA = no-op.
 */
fun saatDatasetBerubah(state: CustomReportState, datasetId: String): CustomReportState {
    // Re-selecting the current dataset keeps every existing choice.
    if (state.datasetId == datasetId) return state
    // An unknown dataset id also yields an empty `PeriodeSpec()`.
    val kolomTanggal = datasetKatalog(datasetId)?.kolom?.firstOrNull { it.tipe == KolomTipe.TANGGAL }
    return state.copy(
        datasetId = datasetId,
        kolom = emptyList(),
        filterKolom = emptyList(),
        // Periode default = hari ini; kalau dataset tidak punya kolom tanggal → PeriodeSpec() kosong.
        periode = if (kolomTanggal != null) PeriodeSpec(kolomTanggal.key,
            DateTimeUtils.getCurrentDateString(),
            DateTimeUtils.getCurrentDateString()) else PeriodeSpec(),
        groupBy = emptyList(),
        sort = emptyList(),
    )
}

/**
 * Toggle visibilitas kolom [key] di preview (ikon mata). Mematikan kolom JUGA
 * membuang groupBy-nya; menyalakan lagi TIDAK otomatis mengembalikan groupBy.
 */
fun ubahAktifKolom(state: CustomReportState, key: String, aktif: Boolean): CustomReportState {
    if (state.kolom.none { it.key == key }) return state
    val kolom = state.kolom.map { if (it.key == key) it.copy(aktif = aktif) else it }
    // Only `groupBy` is cleared. Sort and filter entries for the column remain.
    val groupBy = if (aktif) state.groupBy else state.groupBy.filterNot { it.key == key }
    return state.copy(kolom = kolom, groupBy = groupBy)
}

/**
 * Ganti/hapus agregasi kolom [key] (`null` = hapus) — whitelist PER-TIPE
 * ([agregasiSahKolom]); nilai di luar whitelist jadi `null`, key tak-ada diabaikan.
 */
fun ubahAgregasi(state: CustomReportState, key: String, agregasi: String?): CustomReportState {
    if (state.kolom.none { it.key == key }) return state
    val sah = agregasiSahKolom(tipeKolomState(state, key))
    // Anything outside the per-type set, including blank input, becomes null. So an invalid value
    // clears the aggregation, and a TEKS column never keeps one.
    val bersih = agregasi?.uppercase()?.trim()?.takeIf { it in sah }
    return state.copy(kolom = state.kolom.map { if (it.key == key) it.copy(agregasi = bersih) else it })
}

/**
 * Toggle grup/kelompok [key] (`groupBy`) — hanya kolom aktif yang bisa
 * ditambahkan sebagai grup.
 */
fun toggleGrup(state: CustomReportState, key: String): CustomReportState =
    if (state.groupBy.any { it.key == key })
        // Removal works even if the column has since become inactive. Only adding requires `aktif`.
        state.copy(groupBy = state.groupBy.filterNot { it.key == key })
    else if (state.kolom.any { it.key == key && it.aktif })
        state.copy(groupBy = state.groupBy + GrupSpec(key))
    else state

/** Tambah sort default [key] ASC — hanya kolom aktif, duplikat diabaikan. */
fun tambahSort(state: CustomReportState, key: String): CustomReportState {
    if (state.sort.any { it.key == key }) return state
    if (state.kolom.none { it.key == key && it.aktif }) return state
    return state.copy(sort = state.sort + SortSpec(key, "ASC"))
}

/** Ganti arah sort [key] ke ASC|DESC; arah lain diabaikan, key tak-ada diabaikan. */
fun ubahArahSort(state: CustomReportState, key: String, arah: String): CustomReportState {
    if (state.sort.none { it.key == key }) return state
    // An invalid direction leaves the state unchanged, unlike `ubahAgregasi`, which clears the
    // value.
    val bersih = arah.uppercase().trim().takeIf { it == "ASC" || it == "DESC" } ?: return state
    return state.copy(sort = state.sort.map { if (it.key == key) it.copy(arah = bersih) else it })
}

fun hapusSort(state: CustomReportState, key: String): CustomReportState {
    if (state.sort.none { it.key == key }) return state
    return state.copy(sort = state.sort.filterNot { it.key == key })
}

/**
 * Tambah filter default `=` di kolom [key] (`filterKolom`) — CUMA kolom katalog
 * dataset terpilih yang bukan TANGGAL (kolom tanggal diatur lewat periode);
 * key tak-dikenal/tanggal diabaikan, duplikat diabaikan.
 */
fun tambahFilter(state: CustomReportState, key: String): CustomReportState {
    if (state.filterKolom.any { it.key == key }) return state
    val def = datasetKatalog(state.datasetId)?.kolom?.firstOrNull { it.key == key } ?: return state
    if (def.tipe == KolomTipe.TANGGAL) return state   // kolom tanggal memakai periode
    return state.copy(filterKolom = state.filterKolom + FilterKolomSpec(key, "="))
}

/** Ganti operator filter — op di luar whitelist (OPSI_FILTER) diabaikan. */
fun ubahFilterOp(state: CustomReportState, key: String, op: String): CustomReportState {
    if (state.filterKolom.none { it.key == key }) return state
    // `op` is compared exactly, with no uppercase or trim, unlike paper size and orientation.
    if (op !in OPSI_FILTER) return state
    return state.copy(filterKolom = state.filterKolom.map { if (it.key == key) it.copy(op = op) else it })
}

/** Ganti nilai filter utama — isi bebas. */
fun ubahFilterNilai(state: CustomReportState, key: String, nilai: String): CustomReportState {
    if (state.filterKolom.none { it.key == key }) return state
    return state.copy(filterKolom = state.filterKolom.map { if (it.key == key) it.copy(nilai = nilai) else it })
}

/** Ganti nilai ke-2 untuk op range `BETWEEN`. */
fun ubahFilterNilai2(state: CustomReportState, key: String, nilai2: String): CustomReportState {
    if (state.filterKolom.none { it.key == key }) return state
    return state.copy(filterKolom = state.filterKolom.map { if (it.key == key) it.copy(nilai2 = nilai2) else it })
}

fun hapusFilter(state: CustomReportState, key: String): CustomReportState {
    if (state.filterKolom.none { it.key == key }) return state
    return state.copy(filterKolom = state.filterKolom.filterNot { it.key == key })
}

/**
 * Set `dari`–`sampai` periode (string). `periode.kolom` diisi SAAT SPEC DIBANGUN
 * di [specDari], jadi [ubahPeriode] cuma mengurus `dari`/`sampai`; nilai
 * null/blank disimpan sebagai null.
 */
fun ubahPeriode(state: CustomReportState, dari: String?, sampai: String?): CustomReportState {
    val dariBersih = dari?.trim()?.takeIf { it.isNotBlank() }
    val sampaiBersih = sampai?.trim()?.takeIf { it.isNotBlank() }
    // `periode.kolom` is left untouched here. `specDari` overwrites it.
    return state.copy(periode = state.periode.copy(dari = dariBersih, sampai = sampaiBersih))
}

/** Ganti ukuran kertas — hanya A4 atau LEGAL; nilai lain diabaikan. */
fun ubahKertas(state: CustomReportState, ukuran: String): CustomReportState {
    val bersih = ukuran.uppercase().trim().takeIf { it == "A4" || it == "LEGAL" } ?: return state
    return state.copy(kertas = state.kertas.copy(ukuran = bersih))
}

/** Ganti orientasi — hanya PORTRAIT atau LANDSCAPE; nilai lain diabaikan. */
fun ubahOrientasi(state: CustomReportState, orientasi: String): CustomReportState {
    val bersih = orientasi.uppercase().trim()
        .takeIf { it == "PORTRAIT" || it == "LANDSCAPE" } ?: return state
    return state.copy(kertas = state.kertas.copy(orientasi = bersih))
}
