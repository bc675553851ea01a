/*
 * Creates a throwaway database file, records its path in the keikopos.db system property, then
 * runs each setup statement in order on DatabaseHelper's connection.
 */
package snr.keikopos

import java.nio.file.Files
import snr.keikopos.db.DatabaseHelper

/** Points the program at a new temporary database and runs [sql] on it. */
fun databaseUji(vararg sql: String) {
    val file = Files.createTempFile("keikopos", ".db").toFile().apply { deleteOnExit() }
    System.setProperty("keikopos.db", file.absolutePath)
    DatabaseHelper.database.connection.createStatement().use { st -> sql.forEach { st.executeUpdate(it) } }
}
