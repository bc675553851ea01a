/*
 * Draws the step-by-step custom-report wizard: dataset and name, columns, filters, grouping and
 * sorting, then paper. The whole wizard is one immutable CustomReportState held in Compose state.
 * Each step reads it and passes a replacement to ubah, and every replacement triggers
 * recomposition. Step tabs and the Kembali and Lanjut buttons move between steps through
 * langkahKe, gated by bolehLangkahKe and bolehLanjut. On the last step, Simpan turns the state
 * into a spec, encodes it as JSON and stores it with laporanKustomDao, closing the wizard on
 * success.
 */
package snr.keikopos.feature.laporan.custom.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.Checkbox
import androidx.compose.material.Divider
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.RadioButton
import androidx.compose.material.Switch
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.feature.laporan.custom.DATASET_KATALOG
import snr.keikopos.feature.laporan.custom.KolomTipe
import snr.keikopos.feature.laporan.custom.OPSI_FILTER
import snr.keikopos.feature.laporan.custom.datasetKatalog

/** Wizard laporan kustom; state hanya diubah lewat fungsi di CustomReportState.kt. */
@Composable
fun CustomReportScreen(onTutup: () -> Unit) {
    // Held as a whole value: changes replace it rather than mutate it, which is what makes the
    // wizard recompose.
    var state by remember { mutableStateOf(CustomReportState()) }
    // Save errors appear here; a successful save closes the wizard instead.
    var pesan by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Passed to every step, so all of them write through the same state setter.
    val ubah: (CustomReportState) -> Unit = { state = it }

    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Laporan Kustom", style = MaterialTheme.typography.h6, modifier = Modifier.weight(1f))
            TextButton(onClick = onTutup) { Text("Tutup") }
        }
        Row(Modifier.horizontalScroll(rememberScrollState())) {
            JUDUL_LANGKAH.forEachIndexed { i, judul ->
                val n = i + 1
                // A tab is clickable only when bolehLangkahKe allows jumping to that step, and the
                // current step's title is bold.
                TextButton(onClick = { state = langkahKe(state, n) }, enabled = bolehLangkahKe(state, n)) {
                    Text("$n. $judul", fontWeight = if (state.langkah == n) FontWeight.Bold else FontWeight.Normal)
                }
            }
        }
        Divider()
        Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Steps 1 to 4 pick their own page; any other value, the last step included, shows the
            // paper page.
            when (state.langkah) {
                1 -> LangkahDataset(state, ubah)
                2 -> LangkahKolom(state, ubah)
                3 -> LangkahFilter(state, ubah)
                4 -> LangkahGrupUrut(state, ubah)
                else -> LangkahKertas(state, ubah)
            }
        }
        if (pesan.isNotBlank()) Text(pesan, color = MaterialTheme.colors.error)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Disabled on step 1, so this button never asks langkahKe for step 0.
            OutlinedButton(onClick = { state = langkahKe(state, state.langkah - 1) }, enabled = state.langkah > 1) { Text("Kembali") }
            // Before the last step the right-hand button advances. On the last step the same place
            // holds Simpan, gated by the same bolehLanjut check.
            if (state.langkah < JUMLAH_LANGKAH) {
                Button(onClick = { state = langkahKe(state, state.langkah + 1) }, enabled = bolehLanjut(state)) { Text("Lanjut") }
            } else {
                Button(onClick = {
                    scope.launch {
                        // runCatching covers building the spec, encoding it and the insert, so any
                        // failure there is shown as a message instead of escaping the coroutine.
                        runCatching {
                            // The stored name is the spec's judul, while keterangan and publik are
                            // read straight from the state.
                            val spec = specDari(state)
                            DatabaseHelper.database.laporanKustomDao()
                                .simpan(spec.judul, state.keterangan, state.publik, Json.encodeToString(spec))
                        }.onSuccess { onTutup() }.onFailure { pesan = "Gagal menyimpan: ${it.message}" }
                    }
                }, enabled = bolehLanjut(state)) { Text("Simpan") }
            }
        }
    }
}

@Composable
private fun Pilihan(teks: String, terpilih: Boolean, onPilih: () -> Unit) =
    Row(
        Modifier.selectable(terpilih, onClick = onPilih).padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        // onClick is null, so the whole row takes the click through selectable and the radio
        // button only shows the state.
        RadioButton(selected = terpilih, onClick = null)
        Text(teks)
    }

@Composable
private fun LangkahDataset(state: CustomReportState, ubah: (CustomReportState) -> Unit) {
    // A dataset counts as chosen when its id equals state.datasetId. Choosing one goes through
    // saatDatasetBerubah rather than a plain copy.
    DATASET_KATALOG.forEach { d ->
        Pilihan(d.nama, state.datasetId == d.id) { ubah(saatDatasetBerubah(state, d.id)) }
    }
    OutlinedTextField(state.nama, { ubah(state.copy(nama = it)) }, label = { Text("Nama laporan") }, singleLine = true)
    OutlinedTextField(state.keterangan, { ubah(state.copy(keterangan = it)) }, label = { Text("Keterangan") })
}

@Composable
private fun LangkahKolom(state: CustomReportState, ubah: (CustomReportState) -> Unit) {
    Text("Kolom dataset")
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        datasetKatalog(state.datasetId)?.kolom?.forEach { k ->
            val baru = tambahKolom(state, k.key)
            // The add result is computed up front. When it equals the current state, adding would
            // change nothing, so the button is disabled.
            OutlinedButton(onClick = { ubah(baru) }, enabled = baru != state) { Text("+ ${k.label}") }
        }
    }
    Text("Kolom terpilih")
    state.kolom.forEachIndexed { i, k ->
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("${k.urutan}. ${k.label}", Modifier.width(160.dp))
            // Row index i moves to i − 1 or i + 1; pindahKolom receives that raw target even on
            // the first or last row.
            TextButton(onClick = { ubah(pindahKolom(state, i, i - 1)) }) { Text("▲") }
            TextButton(onClick = { ubah(pindahKolom(state, i, i + 1)) }) { Text("▼") }
            TextButton(onClick = { ubah(ubahAktifKolom(state, k.key, !k.aktif)) }) {
                Text(if (k.aktif) "Tampil" else "Tersembunyi")
            }
            // remember inside the loop is tied to the row's position, so the open flag belongs to
            // a slot, not to a column key.
            var buka by remember { mutableStateOf(false) }
            Box {
                OutlinedButton(onClick = { buka = true }) { Text("Agregasi: ${k.agregasi ?: "-"}") }
                // The menu lists null first, shown as -, to clear the aggregate. The choices that
                // agregasiSahKolom allows for this column's type follow.
                DropdownMenu(expanded = buka, onDismissRequest = { buka = false }) {
                    (listOf<String?>(null) + agregasiSahKolom(tipeKolomState(state, k.key))).forEach { a ->
                        DropdownMenuItem(onClick = { buka = false; ubah(ubahAgregasi(state, k.key, a)) }) { Text(a ?: "-") }
                    }
                }
            }
            TextButton(onClick = { ubah(hapusKolom(state, k.key)) }) { Text("Hapus") }
        }
    }
    // Only visible columns, in their list order, make up the preview line.
    Text("Pratinjau: " + state.kolom.filter { it.aktif }.joinToString(" | ") { it.label })
}

@Composable
private fun LangkahFilter(state: CustomReportState, ubah: (CustomReportState) -> Unit) {
    val katalog = datasetKatalog(state.datasetId)
    // Period fields appear only when the dataset has a TANGGAL column, which both catalogue
    // datasets have.
    if (katalog?.kolom?.any { it.tipe == KolomTipe.TANGGAL } == true) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each field edits one bound and passes the other unchanged; a null bound shows as
            // empty text.
            OutlinedTextField(state.periode.dari.orEmpty(), { ubah(ubahPeriode(state, it, state.periode.sampai)) },
                label = { Text("Periode dari") }, singleLine = true)
            OutlinedTextField(state.periode.sampai.orEmpty(), { ubah(ubahPeriode(state, state.periode.dari, it)) },
                label = { Text("Periode sampai") }, singleLine = true)
        }
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        katalog?.kolom?.forEach { k ->
            val baru = tambahFilter(state, k.key)
            // Disabled when tambahFilter returns an equal state, meaning that adding this column's
            // filter would change nothing.
            OutlinedButton(onClick = { ubah(baru) }, enabled = baru != state) { Text("Filter ${k.label}") }
        }
    }
    state.filterKolom.forEach { f ->
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Falls back to the raw key when the dataset has no column with that key.
            Text(katalog?.kolom?.firstOrNull { it.key == f.key }?.label ?: f.key, Modifier.width(140.dp))
            var buka by remember { mutableStateOf(false) }
            Box {
                OutlinedButton(onClick = { buka = true }) { Text("Operator: ${f.op}") }
                DropdownMenu(expanded = buka, onDismissRequest = { buka = false }) {
                    // Choosing an operator closes the menu before the state change is sent.
                    OPSI_FILTER.forEach { op ->
                        DropdownMenuItem(onClick = { buka = false; ubah(ubahFilterOp(state, f.key, op)) }) { Text(op) }
                    }
                }
            }
            OutlinedTextField(f.nilai, { ubah(ubahFilterNilai(state, f.key, it)) }, label = { Text("Nilai") }, singleLine = true, modifier = Modifier.width(150.dp))
            if (f.op == "BETWEEN") {
                OutlinedTextField(f.nilai2, { ubah(ubahFilterNilai2(state, f.key, it)) }, label = { Text("Nilai 2") }, singleLine = true, modifier = Modifier.width(150.dp))
            }
            TextButton(onClick = { ubah(hapusFilter(state, f.key)) }) { Text("Hapus") }
        }
    }
}

@Composable
private fun LangkahGrupUrut(state: CustomReportState, ubah: (CustomReportState) -> Unit) {
    // Grouping and sorting offer only the visible columns, in their current order.
    val aktif = state.kolom.filter { it.aktif }
    Text("Grup")
    aktif.forEach { k ->
        val grup = state.groupBy.any { it.key == k.key }
        Row(
            Modifier.toggleable(grup, onValueChange = { ubah(toggleGrup(state, k.key)) }).padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically,
        ) {
            // onCheckedChange is null, so the toggleable row handles the click for the whole line.
            Checkbox(checked = grup, onCheckedChange = null)
            Text("Grup ${k.label}")
        }
    }
    Text("Urut")
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        aktif.forEach { k ->
            val baru = tambahSort(state, k.key)
            // Disabled when tambahSort gives an equal state, so a sort that would change nothing
            // cannot be added.
            OutlinedButton(onClick = { ubah(baru) }, enabled = baru != state) { Text("Urut ${k.label}") }
        }
    }
    state.sort.forEach { s ->
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Sort labels come from the selected columns; a key no longer among them shows as
            // itself.
            Text(state.kolom.firstOrNull { it.key == s.key }?.label ?: s.key, Modifier.width(140.dp))
            // ASC and DESC form a radio pair, with one direction chosen per sort entry.
            listOf("ASC", "DESC").forEach { arah ->
                Pilihan(arah, s.arah == arah) { ubah(ubahArahSort(state, s.key, arah)) }
            }
            TextButton(onClick = { ubah(hapusSort(state, s.key)) }) { Text("Hapus") }
        }
    }
}

@Composable
private fun LangkahKertas(state: CustomReportState, ubah: (CustomReportState) -> Unit) {
    Row {
        listOf("A4", "LEGAL").forEach { u -> Pilihan(u, state.kertas.ukuran == u) { ubah(ubahKertas(state, u)) } }
    }
    Row {
        listOf("PORTRAIT", "LANDSCAPE").forEach { o -> Pilihan(o, state.kertas.orientasi == o) { ubah(ubahOrientasi(state, o)) } }
    }
    // lebarDanAnggaran gives the columns' total width and the paper budget in px. The warning
    // appears only when the width is strictly larger than the budget.
    val (lebar, anggaran) = lebarDanAnggaran(state)
    val lebih = lebar > anggaran
    Text(
        "Lebar kolom $lebar px dari anggaran $anggaran px" + if (lebih) " — melebihi kertas" else "",
        color = if (lebih) Color(0xFFB00020) else Color.Unspecified,
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        // publik is stored with the definition when Simpan is pressed.
        Switch(checked = state.publik, onCheckedChange = { ubah(state.copy(publik = it)) })
        Text("Publik")
    }
}
