/*
 * Supplies today's date as text for the report period fields.
 */
package snr.keikopos.util

import java.time.LocalDate

object DateTimeUtils {
    /** Today as yyyy-MM-dd, the form in which the period queries compare dates. */
    fun getCurrentDateString(): String = LocalDate.now().toString()
}
