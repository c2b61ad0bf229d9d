package cc.veldator.placard.core.storage

import java.util.UUID

/** Persisted per-player settings. */
data class PlayerSettings(
    val uuid: UUID,
    val profileOverride: String? = null,
    val disabledSurfaces: Set<String> = emptySet(),
)
