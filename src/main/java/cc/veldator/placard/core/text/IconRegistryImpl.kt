/*
 * Holds icon definitions in a concurrent map keyed by alias, and register is the single path into
 * it, including from replaceAll. For sprite icons, register checks the atlas and sprite keys
 * against KEY_PATTERN. A mismatch only logs a warning, and the icon is stored anyway.
 */
package cc.veldator.placard.core.text

import cc.veldator.placard.api.text.IconDefinition
import cc.veldator.placard.api.text.IconRegistry
import java.util.concurrent.ConcurrentHashMap
import java.util.logging.Logger

class IconRegistryImpl(private val logger: Logger) : IconRegistry {
    private val icons = ConcurrentHashMap<String, IconDefinition>()

    override fun get(alias: String): IconDefinition? = icons[alias]

    override fun all(): Collection<IconDefinition> = icons.values.toList()

    override fun register(icon: IconDefinition) {
        if (icon is IconDefinition.Sprite) {
            if (!KEY_PATTERN.matches(icon.atlas)) {
                logger.warning(
                    "Icon '${icon.alias}' has syntactically unusual atlas key '${icon.atlas}'",
                )
            }
            if (!KEY_PATTERN.matches(icon.sprite)) {
                logger.warning(
                    "Icon '${icon.alias}' has syntactically unusual sprite key '${icon.sprite}'",
                )
            }
        }
        icons[icon.alias] = icon
    }

    override fun unregister(alias: String): Boolean = icons.remove(alias) != null

    fun clear() {
        icons.clear()
    }

    /**
     * Registers first and prunes afterwards, so surviving aliases never disappear briefly; with
     * duplicate aliases the last entry wins.
     */
    fun replaceAll(next: List<IconDefinition>) {
        val nextAliases = next.mapTo(HashSet(next.size)) { it.alias }
        next.forEach(::register)
        icons.keys.removeIf { it !in nextAliases }
    }

    private companion object {
        /**
         * Accepts either namespace:path, where only the path may contain slashes, or a bare path,
         * all in lowercase letters, digits, underscore, dot or hyphen; e.g. "ui:icons/star"
         * passes, "UI:Star" warns.
         */
        val KEY_PATTERN = Regex("^[a-z0-9_.-]+:[a-z0-9_/.-]+$|^[a-z0-9_/.-]+$")
    }
}
