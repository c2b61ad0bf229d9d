package cc.veldator.placard.core.packet

/**
 * Per-version factory for all packet codecs.
 */
interface PacketBackend {
    /**
     * Each property groups the packet codecs for one feature area of this version.
     */
    val entities: EntityPackets
    val scoreboard: ScoreboardPackets
    val tab: TabPackets
    val attributes: AttributePackets
    val bossbars: BossBarPackets

    /** Generates a fresh entity ID. */
    fun nextEntityId(): EntityId

    /** Subscribe to incoming-packet intercepts. */
    fun registerListener(listener: PacketListener)

    fun unregisterListener(listener: PacketListener)
}
