/*
 * Holds one SQLite connection for the program and builds DAOs over it. DatabaseHelper.database
 * opens an AppDatabase on first use, and again whenever the keikopos.db property changes; opening
 * runs the CREATE TABLE IF NOT EXISTS batch. Every DAO call passes through query or update, which
 * move to the IO dispatcher and lock the shared connection, so statements run one at a time.
 * HeadDao serves four tables that share one column layout.
 */
package snr.keikopos.db

import java.sql.Connection
import java.sql.DriverManager
import java.sql.PreparedStatement
import java.sql.ResultSet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The program's SQLite file, at the path in the system property `keikopos.db`. */
object DatabaseHelper {
    /**
     * The database currently open, or null before first use; it is replaced whenever the
     * configured path changes.
     */
    private var terbuka: AppDatabase? = null

    /**
     * On the JVM a Kotlin property getter would compile to getDatabase(), which clashes with the
     * function below, so the getter gets another JVM name.
     */
    @get:JvmName("databaseInstance")
    val database: AppDatabase
        /**
         * Synchronized so that two threads reading at once cannot both open a connection, or close
         * one the other has just received.
         */
        @Synchronized get() {
            val path = System.getProperty("keikopos.db", "keikopos.db")
            // Reuses the open database only when its path equals the current property. For
            // example, setting keikopos.db to another file makes the next read open that file
            // instead.
            terbuka?.takeIf { it.path == path }?.let { return it }
            // The old connection is closed before the new one opens, so DAOs built from the
            // previous instance can no longer run statements.
            terbuka?.connection?.close()
            return AppDatabase(path).also { terbuka = it }
        }

    fun getDatabase(): AppDatabase = database
}

class AppDatabase(val path: String) {
    internal val connection: Connection = DriverManager.getConnection("jdbc:sqlite:$path")

    init {
        connection.createStatement().use { st ->
            listOf(
                "CREATE TABLE IF NOT EXISTS perusahaan (naPer TEXT NOT NULL, alamat TEXT, tlp TEXT)",
                "CREATE TABLE IF NOT EXISTS customer (kode TEXT PRIMARY KEY, nama TEXT)",
                "CREATE TABLE IF NOT EXISTS supplier (kode TEXT PRIMARY KEY, nama TEXT)",
                "CREATE TABLE IF NOT EXISTS jual_head (noTrx TEXT PRIMARY KEY, tanggal TEXT NOT NULL, customer TEXT, total REAL NOT NULL DEFAULT 0, ppn REAL NOT NULL DEFAULT 0)",
                "CREATE TABLE IF NOT EXISTS beli_head (noTrx TEXT PRIMARY KEY, tanggal TEXT NOT NULL, supplier TEXT, total REAL NOT NULL DEFAULT 0, ppn REAL NOT NULL DEFAULT 0)",
                "CREATE TABLE IF NOT EXISTS retur_jual_head (noTrx TEXT PRIMARY KEY, tanggal TEXT NOT NULL, customer TEXT, total REAL NOT NULL DEFAULT 0, ppn REAL NOT NULL DEFAULT 0)",
                "CREATE TABLE IF NOT EXISTS retur_beli_head (noTrx TEXT PRIMARY KEY, tanggal TEXT NOT NULL, supplier TEXT, total REAL NOT NULL DEFAULT 0, ppn REAL NOT NULL DEFAULT 0)",
                "CREATE TABLE IF NOT EXISTS laporan_kustom (id INTEGER PRIMARY KEY AUTOINCREMENT, nama TEXT NOT NULL, keterangan TEXT, publik INTEGER NOT NULL, spec TEXT NOT NULL)",
            ).forEach { st.executeUpdate(it) }
        }
    }

    fun perusahaanDao() = PerusahaanDao(this)
    /**
     * The data-class constructors fit buat's six parameters in column order: noTrx, tanggal,
     * counterpart code, counterpart name, total, ppn. Returns reuse the head type of their
     * direction.
     */
    fun jualDao() = HeadDao(this, "jual_head", "customer", ::JualHead)
    fun beliDao() = HeadDao(this, "beli_head", "supplier", ::BeliHead)
    fun returJualDao() = HeadDao(this, "retur_jual_head", "customer", ::JualHead)
    fun returBeliDao() = HeadDao(this, "retur_beli_head", "supplier", ::BeliHead)
    fun laporanKustomDao() = LaporanKustomDao(this)

    /**
     * The mapper runs once per row while the ResultSet is still open and the lock is held. All
     * rows are collected before returning, and a query with no rows gives an empty list.
     */
    internal suspend fun <T> query(sql: String, vararg args: Any?, baris: (ResultSet) -> T): List<T> =
        statement(sql, args) { ps -> ps.executeQuery().use { rs -> buildList { while (rs.next()) add(baris(rs)) } } }

    internal suspend fun update(sql: String, vararg args: Any?): Int = statement(sql, args) { it.executeUpdate() }

    /**
     * The blocking JDBC work runs on the IO dispatcher. Locking on the connection keeps two
     * coroutines from interleaving statements on it.
     */
    private suspend fun <R> statement(sql: String, args: Array<out Any?>, jalankan: (PreparedStatement) -> R): R =
        withContext(Dispatchers.IO) {
            synchronized(connection) {
                connection.prepareStatement(sql).use { ps ->
                    args.forEachIndexed { i, a -> ps.setObject(i + 1, a) }
                    jalankan(ps)
                }
            }
        }
}

data class Perusahaan(val naPer: String, val alamat: String?, val tlp: String?)

class PerusahaanDao(private val db: AppDatabase) {
    /**
     * Only the first row counts; an empty perusahaan table gives null.
     */
    suspend fun getPerusahaan(): Perusahaan? =
        db.query("SELECT naPer, alamat, tlp FROM perusahaan LIMIT 1") {
            Perusahaan(it.getString(1), it.getString(2), it.getString(3))
        }.firstOrNull()
}

/** A sale or sales-return head; [namaCustomer] is null where [customer] has no customer row. */
data class JualHead(
    val noTrx: String, val tanggal: String, val customer: String?, val namaCustomer: String?,
    val total: Double, val ppn: Double,
)

/** A purchase or purchase-return head; [namaSupplier] is null where [supplier] has no supplier row. */
data class BeliHead(
    val noTrx: String, val tanggal: String, val supplier: String?, val namaSupplier: String?,
    val total: Double, val ppn: Double,
)

/** Heads of [tabel], with the counterpart's name from the table named [lawan]. */
class HeadDao<T>(
    private val db: AppDatabase,
    private val tabel: String,
    private val lawan: String,
    private val buat: (String, String, String?, String?, Double, Double) -> T,
) {
    /** Heads whose tanggal lies in dari..sampai, both inclusive. */
    suspend fun selectHeadsByPeriod(dari: String, sampai: String): List<T> = db.query(
        "SELECT h.noTrx, h.tanggal, h.$lawan, l.nama, h.total, h.ppn FROM $tabel h " +
            "LEFT JOIN $lawan l ON l.kode = h.$lawan WHERE h.tanggal BETWEEN ? AND ? ORDER BY h.tanggal, h.noTrx",
        dari, sampai,
    ) { buat(it.getString(1), it.getString(2), it.getString(3), it.getString(4), it.getDouble(5), it.getDouble(6)) }
}

/**
 * simpan returns the inserted row count from update. The id comes from AUTOINCREMENT, and publik
 * is stored as 1 or 0.
 */
class LaporanKustomDao(private val db: AppDatabase) {
    /** Stores a custom report definition; [spec] is its JSON. */
    suspend fun simpan(nama: String, keterangan: String, publik: Boolean, spec: String) = db.update(
        "INSERT INTO laporan_kustom (nama, keterangan, publik, spec) VALUES (?, ?, ?, ?)",
        nama, keterangan, if (publik) 1 else 0, spec,
    )
}
