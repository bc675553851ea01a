package snr.keikopos.feature.laporan.custom

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so JSON missing any key still decodes; absent lists become empty, not
 * null.
 */
@Serializable
data class CustomReportSpec(
    val specVersion: Int = 1,

    val judul: String = "",
    val subJudul: String? = null,

    val datasetId: String = "",

    val kertas: KertasSpec? = null,

    val filter: FilterSpec? = null,

    val kolom: List<KolomSpec> = emptyList(),
    val groupBy: List<GrupSpec> = emptyList(),
    val sort: List<SortSpec> = emptyList(),

    val kolomTurunan: List<KolomTurunanSpec> = emptyList(),

    val columnWidths: List<String> = emptyList(),

    val grandTotalLabel: String = "GRAND TOTAL",
)
