package com.selvivia.forcescore.appdatabase

import java.io.Closeable
import java.io.File
import java.sql.Connection
import java.sql.DriverManager
import java.sql.ResultSet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/** The program's data folder, read on each call so tests can point `user.home` elsewhere. */
fun forcesDir(): File = File(System.getProperty("user.home"), ".forces")

/** Rows kept as JSON text: unknown keys are skipped so older builds still read newer rows. */
internal val DbJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }

/**
 * One SQLite file on one JDBC connection shared by every DAO of a database. Calls are serialized
 * on the connection, and every write bumps a change counter that re-runs the Flow queries: the
 * small invalidation tracker that stands in for Room's.
 */
class SqliteDb(file: File) : Closeable {
    private val connection: Connection =
        file.absoluteFile.parentFile.mkdirs().let { DriverManager.getConnection("jdbc:sqlite:${file.absolutePath}") }
    private val changes = MutableStateFlow(0L)

    @Synchronized
    fun exec(sql: String) {
        connection.createStatement().use { it.executeUpdate(sql) }
    }

    @Synchronized
    fun <T> query(sql: String, vararg args: Any?, row: (ResultSet) -> T): List<T> =
        prepare(sql, args).use { st ->
            st.executeQuery().use { rs -> buildList { while (rs.next()) add(row(rs)) } }
        }

    /** Runs an INSERT, UPDATE or DELETE and returns the last inserted row id. */
    @Synchronized
    fun write(sql: String, vararg args: Any?): Long {
        prepare(sql, args).use { it.executeUpdate() }
        changes.update { it + 1 }
        return connection.createStatement().use { st ->
            st.executeQuery("SELECT last_insert_rowid()").use { it.getLong(1) }
        }
    }

    /** Runs [block] alone on the connection, for read-modify-write steps. */
    @Synchronized
    fun <T> locked(block: () -> T): T = block()

    suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) { locked(block) }

    /** Emits [block]'s result now and again after every write that changes it. */
    fun <T> observe(block: () -> T): Flow<T> =
        changes.map { locked(block) }.distinctUntilChanged().flowOn(Dispatchers.IO)

    override fun close() = connection.close()

    private fun prepare(sql: String, args: Array<out Any?>) =
        connection.prepareStatement(sql).apply {
            args.forEachIndexed { i, value -> setObject(i + 1, if (value is Boolean) (if (value) 1 else 0) else value) }
        }
}

internal fun ResultSet.longOrNull(column: String): Long? = getLong(column).takeUnless { wasNull() }
