package cc.veldator.placard.core.text

import java.util.UUID

/**
 * A resolved skin, as returned by a [SkinLookupBackend].
 */
data class SkinProfile(
    val name: String?,
    val uuid: UUID?,
    val textureValue: String?,
    val textureSignature: String? = null,
)
