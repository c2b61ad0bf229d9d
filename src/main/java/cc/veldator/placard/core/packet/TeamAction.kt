package cc.veldator.placard.core.packet

/** Team packet mode: create/update vs remove vs entity membership. */
enum class TeamAction {
    CREATE,
    UPDATE,
    REMOVE,
    /**
     * These two change only the team's membership, not the team itself.
     */
    ADD_ENTITIES,
    REMOVE_ENTITIES,
}
