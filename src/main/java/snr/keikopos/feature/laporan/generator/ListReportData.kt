package snr.keikopos.feature.laporan.generator

/**
 * Only title is required; other fields default to empty, null or false, so callers set just what
 * they use.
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
