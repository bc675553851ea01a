/*
 * Routes report reads of sale and purchase heads to the current database's DAOs, looking the
 * database up on every call so that a changed path takes effect.
 */
package snr.keikopos.db

object RepositoryHelper {
    val sumberDataLaporan = SumberDataLaporan
}

/** The transaction heads that the reports read, by period (yyyy-MM-dd, inclusive). */
object SumberDataLaporan {
    suspend fun jualHeads(dari: String, sampai: String): List<JualHead> =
        DatabaseHelper.database.jualDao().selectHeadsByPeriod(dari, sampai)

    suspend fun beliHeads(dari: String, sampai: String): List<BeliHead> =
        DatabaseHelper.database.beliDao().selectHeadsByPeriod(dari, sampai)
}
