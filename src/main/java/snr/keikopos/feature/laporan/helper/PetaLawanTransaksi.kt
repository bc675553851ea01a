/*
 * Builds lookup tables from transaction number to counterpart name for a reporting period: sales
 * and sales returns feed the customer map, and purchases and purchase returns feed the supplier
 * map. The accessors on PetaLawanTransaksi read the two maps built by petaLawanTransaksi.
 */
package snr.keikopos.feature.laporan.helper

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.RepositoryHelper

class PetaLawanTransaksi(
    private val customerPerNota: Map<String, String>,
    private val supplierPerNota: Map<String, String>
) {
    /**
     * A null or unknown number gives an empty string rather than null.
     */
    fun customer(noTrx: String?): String = customerPerNota[noTrx] ?: ""
    fun supplier(noTrx: String?): String = supplierPerNota[noTrx] ?: ""
}

// Maps each transaction number in the period to its customer or supplier name; failed lookups count as empty.
suspend fun petaLawanTransaksi(dari: String, sampai: String): PetaLawanTransaksi {
    val db = DatabaseHelper.database
    val src = RepositoryHelper.sumberDataLaporan

    val customer = buildMap {
        runCatching { src.jualHeads(dari, sampai) }.getOrDefault(emptyList()).forEach {
            // A blank namaCustomer such as " " falls back to customer, then to "".
            put(it.noTrx, it.namaCustomer?.ifBlank { null } ?: it.customer.orEmpty())
        }
        // Returns are put after sales, so a return with the same noTrx overwrites that sale's
        // name.
        runCatching { db.returJualDao().selectHeadsByPeriod(dari, sampai) }.getOrDefault(emptyList()).forEach {
            put(it.noTrx, it.namaCustomer?.ifBlank { null } ?: it.customer.orEmpty())
        }
    }

    val supplier = buildMap {
        runCatching { src.beliHeads(dari, sampai) }.getOrDefault(emptyList()).forEach {
            put(it.noTrx, it.namaSupplier?.ifBlank { null } ?: it.supplier.orEmpty())
        }
        // Purchase returns likewise overwrite a purchase entry with the same noTrx.
        runCatching { db.returBeliDao().selectHeadsByPeriod(dari, sampai) }.getOrDefault(emptyList()).forEach {
            put(it.noTrx, it.namaSupplier?.ifBlank { null } ?: it.supplier.orEmpty())
        }
    }

    return PetaLawanTransaksi(customer, supplier)
}
