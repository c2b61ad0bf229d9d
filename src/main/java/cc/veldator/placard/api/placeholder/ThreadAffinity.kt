package cc.veldator.placard.api.placeholder

/** Data access affinity for a placeholder provider. */
enum class ThreadAffinity {
    /** The provider may be evaluated on any thread. */
    ANY,

    /** The provider reads entity state and must be evaluated on the entity's thread. */
    ENTITY,
}
