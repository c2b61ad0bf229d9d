/*
 * Holds the main settings; every property has a default, so MainConfig() alone gives a complete
 * configuration.
 */
package cc.veldator.placard.core.config

/**
 * By default surfaceIntervalsTicks lists six surfaces, with hologram at 2 ticks and the others at
 * 1.
 */
public data class MainConfig(
    val schemaVersion: Int = ConfigLoader.CURRENT_SCHEMA_VERSION,
    val language: String = "en",
    val legacyAmpersandSupport: Boolean = true,
    val debug: Boolean = false,
    val updateChecker: Boolean = true,
    val headLoadingFallback: String = "<gray>[?]</gray>",
    val disabledModules: Set<String> = emptySet(),
    val surfaceIntervalsTicks: Map<String, Int> = mapOf(
        "nametag" to 1,
        "hologram" to 2,
        "sidebar" to 1,
        "tablist" to 1,
        "bossbar" to 1,
        "belowname" to 1,
    ),
    val colors: MessageColors = MessageColors(),
)
