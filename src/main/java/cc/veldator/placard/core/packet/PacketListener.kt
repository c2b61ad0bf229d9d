package cc.veldator.placard.core.packet

import java.util.UUID

/**
 * Callback interface for incoming/observed packet events. All methods have
 * default no-ops so implementers only override what they care about.
 */
interface PacketListener {
    fun onEntitySpawn(viewer: UUID, entityId: EntityId, entityUuid: UUID) {}
    /**
     * Destroyed IDs arrive as raw ints rather than EntityId values.
     */
    fun onEntitiesDestroy(viewer: UUID, entityIds: IntArray) {}
    /**
     * The vehicle is an EntityId, but passengers come as raw ints.
     */
    fun onPassengersSet(viewer: UUID, vehicleId: EntityId, passengerIds: IntArray) {}
    fun onInteractEntity(viewer: UUID, entityId: EntityId) {}

    /** Another plugin opened a visible-scoreboard objective. */
    fun onExternalScoreboardConflict(viewer: UUID, pluginHint: String?) {}
    /**
     * Same conflict signal for below-name and player-list objectives; the plugin hint may be null.
     */
    fun onExternalBelowNameConflict(viewer: UUID, pluginHint: String?) {}
    fun onExternalPlayerListObjectiveConflict(viewer: UUID, pluginHint: String?) {}

    /**
     * A `PLAYER_INFO_UPDATE` was observed with `ADD_PLAYER` for one or more targets.
     */
    fun onPlayerInfoAdded(viewer: UUID, targets: List<UUID>) {}
}
