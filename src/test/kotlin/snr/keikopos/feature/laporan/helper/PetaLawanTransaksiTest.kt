/*
 * Checks the counterparty lookup built for a date range. Sales map to customer names and purchases
 * to supplier codes. A return with the same number overrides the sale's customer, and a blank or
 * unknown name falls back to the code.
 */
package snr.keikopos.feature.laporan.helper

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import snr.keikopos.databaseUji

class PetaLawanTransaksiTest {
    @Test
    fun `returns replace the sale's name and blank or missing names fall back to the code`() = runBlocking {
        databaseUji(
            "INSERT INTO customer VALUES ('C01', 'Budi'), ('C02', 'Ani'), ('C03', '  ')",
            "INSERT INTO jual_head VALUES ('J1', '2026-12-01', 'C01', 100, 10), ('J2', '2026-12-02', 'C03', 50, 5)",
            "INSERT INTO jual_head VALUES ('J3', '2026-11-30', 'C01', 1, 0)",
            "INSERT INTO retur_jual_head VALUES ('J1', '2026-12-03', 'C02', 20, 2)",
            "INSERT INTO beli_head VALUES ('B1', '2026-12-01', 'S9', 70, 7)",
        )
        val peta = petaLawanTransaksi("2026-12-01", "2026-12-03")
        assertEquals("Ani", peta.customer("J1"))
        assertEquals("C03", peta.customer("J2"))
        assertEquals("", peta.customer("J3"))
        // S9 has no supplier row, so the code itself comes back.
        assertEquals("S9", peta.supplier("B1"))
        assertEquals("", peta.supplier(null))
    }
}
