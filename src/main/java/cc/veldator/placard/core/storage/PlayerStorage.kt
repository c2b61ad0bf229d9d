package cc.veldator.placard.core.storage

import java.util.UUID
import java.util.concurrent.CompletableFuture

/**
 * Persistence for player settings.
 */
interface PlayerStorage {

    /** Loads a player's settings. */
    fun load(uuid: UUID): CompletableFuture<PlayerSettings>

    /** Persists [settings] for its uuid. */
    fun save(settings: PlayerSettings): CompletableFuture<Void?>

    /**
     * Persists [settings] and blocks until the write completes.
     */
    fun saveSync(settings: PlayerSettings) {
        // join() blocks this thread and rethrows a failed save as CompletionException.
        save(settings).join()
    }

    fun close()
}
