/*
 * Holds the built-in converters keyed by id, and returns their ids or looks one up by a
 * case-insensitive name.
 */
package cc.veldator.placard.core.converter

/** Registry of the built-in converters. */
object ConverterRegistry {
    /**
     * If two converters share an id, associateBy keeps only the last one.
     */
    private val converters: Map<String, PluginConverter> = listOf(
        TabConverter(),
        FeatherBoardConverter(),
        DecentHologramsConverter(),
        FancyHologramsConverter(),
    ).associateBy { it.id }

    fun ids(): List<String> = converters.keys.sorted()

    /**
     * Only the argument is lowercased, so a mixed-case name matches a lowercase id.
     */
    fun get(id: String): PluginConverter? = converters[id.lowercase()]
}
