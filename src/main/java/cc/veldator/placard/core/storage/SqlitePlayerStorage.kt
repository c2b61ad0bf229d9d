/*
 * Stores per-player settings in one SQLite table, one row per player UUID. load and save each hand
 * the work to the scheduler's async runner and return a future, which the worker completes with
 * the result or with any thrown error. saveSync does the same write on the caller's thread. All
 * three share the single connection and lock on it. After close, loads return default settings and
 * saves do nothing.
 */
package cc.veldator.placard.core.storage

import cc.veldator.placard.core.scheduler.Scheduler
import java.nio.file.Files
import java.nio.file.Path
import java.sql.Connection
import java.sql.DriverManager
import java.util.UUID
import java.util.concurrent.CompletableFuture

/**
 * SQLite-backed [PlayerStorage]. A single JDBC connection is held for the
 * lifetime of the instance and opened in WAL mode.
 *
 * All access, including [close], is guarded by a synchronized block on the
 * connection object, so a close racing with an in-flight save waits on the
 * monitor instead of using a closed connection.
 */
class SqlitePlayerStorage(
    dbPath: Path,
    private val scheduler: Scheduler,
) : PlayerStorage {

    /**
     * Opened in init and closed only by close; it is also the lock object that orders every
     * database access.
     */
    private val connection: Connection

    init {
        // Creates any missing parent directories so the driver can create the database file on
        // first use.
        Files.createDirectories(dbPath.parent)
        connection = DriverManager.getConnection("jdbc:sqlite:${dbPath.toAbsolutePath()}")
        connection.createStatement().use { stmt ->
            stmt.execute("PRAGMA journal_mode=WAL")
            stmt.execute("PRAGMA synchronous=NORMAL")
            // Makes SQLite wait up to 5000 ms for a lock held by another connection before failing
            // with a busy error.
            stmt.execute("PRAGMA busy_timeout=5000")
            stmt.executeUpdate(
                """
                CREATE TABLE IF NOT EXISTS player_settings (
                    uuid TEXT PRIMARY KEY,
                    profile_override TEXT,
                    disabled_surfaces TEXT NOT NULL DEFAULT ''
                )
                """.trimIndent(),
            )
        }
    }

    override fun load(uuid: UUID): CompletableFuture<PlayerSettings> {
        val future = CompletableFuture<PlayerSettings>()
        scheduler.runAsync {
            try {
                val settings = synchronized(connection) {
                    // After close, a load yields default settings for the uuid rather than an
                    // error.
                    if (connection.isClosed) return@synchronized PlayerSettings(uuid)
                    connection.prepareStatement(
                        "SELECT profile_override, disabled_surfaces FROM player_settings WHERE uuid = ?",
                    ).use { ps ->
                        ps.setString(1, uuid.toString())
                        ps.executeQuery().use { rs ->
                            if (!rs.next()) PlayerSettings(uuid) else {
                                val override = rs.getString("profile_override")
                                val disabledRaw = rs.getString("disabled_surfaces") ?: ""
                                // For example, "a,,b" becomes {"a","b"}, and an empty string gives
                                // an empty set because its single blank piece is filtered out.
                                val disabled = disabledRaw.split(',').filter { it.isNotBlank() }.toSet()
                                PlayerSettings(uuid, override, disabled)
                            }
                        }
                    }
                }
                // Errors from SQL or parsing go to completeExceptionally below rather than being
                // lost on the worker thread.
                future.complete(settings)
            } catch (t: Throwable) {
                future.completeExceptionally(t)
            }
        }
        return future
    }

    override fun save(settings: PlayerSettings): CompletableFuture<Void?> {
        val future = CompletableFuture<Void?>()
        scheduler.runAsync {
            try {
                // Reuses saveSync so the async path gets the same lock and closed check.
                saveSync(settings)
                future.complete(null)
            } catch (t: Throwable) {
                future.completeExceptionally(t)
            }
        }
        return future
    }

    override fun saveSync(settings: PlayerSettings) {
        synchronized(connection) {
            if (connection.isClosed) return
            // An upsert: it inserts a new row, or overwrites both setting columns of the existing
            // row for this uuid.
            connection.prepareStatement(
                """
                INSERT INTO player_settings (uuid, profile_override, disabled_surfaces)
                VALUES (?, ?, ?)
                ON CONFLICT(uuid) DO UPDATE SET
                    profile_override = excluded.profile_override,
                    disabled_surfaces = excluded.disabled_surfaces
                """.trimIndent(),
            ).use { ps ->
                ps.setString(1, settings.uuid.toString())
                ps.setString(2, settings.profileOverride)
                // For example, {"a","b"} is stored as "a,b", and an empty set as "", which load
                // reads back as an empty set.
                ps.setString(3, settings.disabledSurfaces.joinToString(","))
                ps.executeUpdate()
            }
        }
    }

    override fun close() {
        synchronized(connection) {
            // The isClosed check makes repeated close calls do nothing.
            if (!connection.isClosed) connection.close()
        }
    }
}
