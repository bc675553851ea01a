package snr.keikopos.feature.laporan.custom.ui

import snr.keikopos.feature.laporan.custom.FilterKolomSpec
import snr.keikopos.feature.laporan.custom.GrupSpec
import snr.keikopos.feature.laporan.custom.KertasSpec
import snr.keikopos.feature.laporan.custom.KolomSpec
import snr.keikopos.feature.laporan.custom.PeriodeSpec
import snr.keikopos.feature.laporan.custom.SortSpec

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
