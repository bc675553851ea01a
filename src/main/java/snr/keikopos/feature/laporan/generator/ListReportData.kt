/*
 * Defines plain value types that describe a tabular report's content, optional grouped sections
 * and page setup, with no rendering logic of their own.
 */
package snr.keikopos.feature.laporan.generator

/**
 * Holds the content of a flat or grouped list report; every field except title has a default, so
 * callers set only what they use.
 */
data class ListReportData(
    val title: String,
    val subtitle: String = "",
    val headers: List<String> = emptyList(),
    val rows: List<List<String>> = emptyList(),
    val footers: List<String> = emptyList(),
    val rowStyles: List<String> = emptyList(),
    val infoBlocks: List<String> = emptyList(),
    val groups: List<ReportGroup> = emptyList(),
    val companyName: String = "",
    val companyAddress: String = "",
    val companyPhone: String = "",
    val columnWidths: List<String>? = null,
    val landscape: Boolean = false,
    val paper: ReportPaper? = null
)

/**
 * Each paper constant carries its orientation flag, so landscape can be read from the constant
 * itself.
 */
enum class ReportPaper(val landscape: Boolean) {
    A4_PORTRAIT(false), A4_LANDSCAPE(true), LEGAL_PORTRAIT(false), LEGAL_LANDSCAPE(true);

    companion object {
        /**
         * Maps only to A4 sizes: true gives A4_LANDSCAPE, false gives A4_PORTRAIT; Legal sizes
         * must be chosen directly.
         */
        fun dariLandscape(landscape: Boolean): ReportPaper = if (landscape) A4_LANDSCAPE else A4_PORTRAIT
    }
}

/** One group of a grouped report: a head line, its detail table and an optional subtotal row. */
data class ReportGroup(
    val headColumns: List<String> = emptyList(),
    val headData: List<String> = emptyList(),
    val detailHeaders: List<String> = emptyList(),
    val detailRows: List<List<String>> = emptyList(),
    val detailRowStyles: List<String> = emptyList(),
    val subtotalRow: List<String> = emptyList(),
    val detailColumnWidths: List<String>? = null
)
