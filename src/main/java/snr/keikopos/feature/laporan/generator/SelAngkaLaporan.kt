/*
 * Decides whether a report cell holds a number, and writes CSV lines. angka first rejects columns
 * whose header names a code, then accepts only the Indonesian form and converts it to a Double.
 */
package snr.keikopos.feature.laporan.generator

object SelAngkaLaporan {
    // Indonesian form: dots group thousands, a comma starts the decimals ("-1.234.567,5").
    private val angkaIndonesia = Regex("""-?(\d{1,3}(\.\d{3})+|\d+)(,\d+)?""")

    // Headers of columns that hold codes, which stay text even when they look like numbers.
    private val kolomKode = Regex("""\b(nota|faktur|trx|transaksi|barcode|kode|sku|telp|tlp|telepon|phone|hp)\b""")

    /** The cell's number, or null to keep it as text. */
    fun angka(text: String, header: String?): Double? {
        if (header != null && kolomKode.containsMatchIn(header.lowercase())) return null
        val t = text.trim()
        if (!angkaIndonesia.matches(t)) return null
        // Example: "-1.234.567,5" becomes "-1234567.5", that is −1234567.5. "1.23" fails the
        // pattern and stays text.
        return t.replace(".", "").replace(',', '.').toDoubleOrNull()
    }
}

object BarisCsv {
    /** One CSV line; a value holding a comma, a quote or a line break is quoted, its quotes doubled. */
    fun kolom(values: List<String>): String = values.joinToString(",") { v ->
        if (v.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) "\"" + v.replace("\"", "\"\"") + "\"" else v
    }
}
