/*
 * Defines a serializable description of a custom report, where one root spec holds paper settings,
 * filters, and lists of columns, groups, sorts and derived columns built from small data classes.
 * Every property has a default, so kotlinx.serialization can decode input that omits any key.
 */
package snr.keikopos.feature.laporan.custom

import kotlinx.serialization.Serializable

/**
 * specVersion defaults to 1 and grandTotalLabel to "GRAND TOTAL", while subJudul, kertas and
 * filter stay null when absent and every list starts empty.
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

@Serializable
data class KertasSpec(val ukuran: String = "A4", val orientasi: String = "PORTRAIT")

@Serializable
data class PeriodeSpec(val kolom: String? = null, val dari: String? = null, val sampai: String? = null)

/**
 * op defaults to "=", and op, nilai and nilai2 are plain strings that are not checked here.
 */
@Serializable
data class FilterKolomSpec(val key: String = "", val op: String = "=", val nilai: String = "", val nilai2: String = "")

@Serializable
data class FilterSpec(val periode: PeriodeSpec? = null, val filterKolom: List<FilterKolomSpec> = emptyList())

/**
 * agregasi stays null unless set, and aktif starts true.
 */
@Serializable
data class KolomSpec(
    val key: String = "",
    val label: String = "",
    val urutan: Int = 0,
    val agregasi: String? = null,
    val aktif: Boolean = true,
)

@Serializable
data class GrupSpec(val key: String = "")

@Serializable
data class SortSpec(val key: String = "", val arah: String = "ASC")

/**
 * With no properties, each kolomTurunan entry encodes as an empty JSON object.
 */
@Serializable
class KolomTurunanSpec
