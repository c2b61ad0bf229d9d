package cc.veldator.placard.core.converter

/** Summary of one converter run. */
data class ConversionResult(
    val source: String,
    val importedProfiles: List<String> = emptyList(),
    val importedHolograms: List<String> = emptyList(),
    val importedAnimations: Int = 0,
    val warnings: List<String> = emptyList(),
    val errors: List<String> = emptyList(),
)
