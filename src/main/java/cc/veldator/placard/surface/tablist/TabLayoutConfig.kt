package cc.veldator.placard.surface.tablist

import cc.veldator.placard.api.condition.Condition
import cc.veldator.placard.core.condition.ConditionRegistryImpl
import org.spongepowered.configurate.ConfigurationNode

/**
 * Список онлайна TAB как фиксированная сетка из [slotCount] ячеек (нумерация с 1).
 *
 * Ячейки задаются явно через [TabLayoutConfig.fixedSlots] (фиксированный текст) или
 * отводятся под одну из [TabLayoutConfig.groups].
 *
 * Пример узла:
 * ```yaml
 * priority: 10
 * condition: "true"        # опционально
 * direction: COLUMNS       # COLUMNS (по умолчанию) или ROWS
 * slots: 80                # размер сетки (1..80)
 * default-skin: Steve       # шкура пустой/дефолтной ячейки
 * empty-slot-ping: 1000     # пинг пустых ячеек
 *
 * fixed-slots:               # ключ — номер слота, значение — текст
 *   '1': "&7&l»&#55CFFFInfo"
 *   '8': "&c✗ Выйти"
 *
 * groups:
 *   admins:
 *     condition: "true"
 *     slots: "10-13"            # ячейки группы (диапазон или список "1,3,5-7")
 *     format: "<chunk>"         # переопределение формата строки
 *     overflow-text: "+{n}"     # текст ячейки превышения
 * ```
 */
data class TabLayoutConfig(
    val id: String,
    val priority: Int = 0,
    val condition: Condition = Condition { true },
    val direction: TabLayoutDirection = TabLayoutDirection.COLUMNS,
    /** Размер сетки (1..80). */
    val slotCount: Int = 80,
    /** Скин по умолчанию для пустых ячеек (null — не задан). */
    val defaultSkin: String? = null,
    /** Пинг пустых ячеек сетки. */
    val emptySlotPing: Int = 1000,
    val fixedSlots: Map<Int, FixedSlotConfig> = emptyMap(),
    val groups: List<LayoutGroupConfig> = emptyList(),
) {
    /**
     * 0-based индекс слота сетки **в последовательности клиента** по 0-based индексу ячейки в
     * логическом порядке заполнения.
     *
     * - [TabLayoutDirection.COLUMNS] или сетка не больше 20 ячеек — порядок не меняется.
     * - Иначе ячейки считаются построчно при ширине `ceil(slotCount / 20)` колонок и
     *   переводятся в колоночный порядок. Если результат выходит за сетку, возвращается
     *   исходный индекс.
     * @see TabLayoutDirection
     */
    fun visualIndex(logicalSlot: Int): Int {
        // Column order and grids of at most one 20-cell column map identity; only ROWS on larger
        // grids is transposed.
        if (direction == TabLayoutDirection.COLUMNS || slotCount <= 20) {
            return logicalSlot
        }
        // With slotCount 80 there are c = 4 columns of r = 20; logical 5 is row 1, col 1, so
        // client index = 1 * 20 + 1 = 21.
        val c = ((slotCount + 19) / 20).coerceAtLeast(1)
        val r = (slotCount + c - 1) / c
        val row = logicalSlot / c
        val col = logicalSlot % c
        val client = col * r + row
        // The fallback keeps the result inside 0 until slotCount.
        return if (client in 0 until slotCount) client else logicalSlot
    }

    companion object {
        /** Читает все дочерние узлы как раскладки, отсортированные по приоритету (desc). */
        fun parseAll(
            node: ConfigurationNode,
            conditions: ConditionRegistryImpl? = null,
        ): List<TabLayoutConfig> {
            if (node.virtual() || !node.isMap) return emptyList()
            // The sort is stable, so layouts with equal priority keep their config order.
            return node.childrenMap().entries
                .mapNotNull { (keyNode, child) -> parseOne(keyNode.toString(), child, conditions) }
                .sortedByDescending { it.priority }
        }

        /** Парсит одну раскладку. Возвращает null, если узла нет или `enabled: false`. */
        fun parseOne(
            id: String,
            node: ConfigurationNode,
            conditions: ConditionRegistryImpl? = null,
        ): TabLayoutConfig? {
            // A layout without an `enabled` key counts as enabled.
            if (node.virtual() || !node.node("enabled").getBoolean(true)) return null

            val priority = node.node("priority").getInt(0)
            // Without a registry, or with no `condition` key, the condition always passes.
            val condition = conditions?.parse(node.node("condition").getString("true") ?: "true")
                ?: Condition { true }
            // Matching is case-insensitive, and an unknown value falls back to COLUMNS rather than
            // failing.
            val direction = (node.node("direction").getString("COLUMNS") ?: "COLUMNS").let { raw ->
                TabLayoutDirection.entries.firstOrNull { it.name.equals(raw.trim(), ignoreCase = true) }
                    ?: TabLayoutDirection.COLUMNS
            }
            // Out-of-range sizes are clamped, e.g. 0 becomes 1 and 100 becomes 80. Slot and group
            // parsing below relies on this clamped value.
            val slotCount = node.node("slots").getInt(80).coerceIn(1, 80)
            // A blank skin is stored as null.
            val defaultSkin = node.node("default-skin").getString()?.trim()?.takeIf { it.isNotEmpty() }
            val emptySlotPing = node.node("empty-slot-ping").getInt(1000)
            val fixedSlots = parseFixedSlots(node.node("fixed-slots"), slotCount)
            val groups = parseGroups(node.node("groups"), slotCount, conditions)

            return TabLayoutConfig(
                id = id,
                priority = priority,
                condition = condition,
                direction = direction,
                slotCount = slotCount,
                defaultSkin = defaultSkin,
                emptySlotPing = emptySlotPing,
                fixedSlots = fixedSlots,
                groups = groups,
            )
        }

        /**
         * fixed-slots в виде map: ключ = номер слота (1-based), значение = текст или узел
         * с полями `text`, `skin`, `ping`.
         * В виде списка: каждая строка — `слот|текст|скин|пинг`.
         * Слоты вне 1..[slotCount] пропускаются.
         */
        private fun parseFixedSlots(
            node: ConfigurationNode,
            slotCount: Int,
        ): Map<Int, FixedSlotConfig> {
            if (node.virtual()) return emptyMap()
            // Keys are 0-based slot indexes. A later entry for the same slot replaces the earlier
            // one.
            val out = linkedMapOf<Int, FixedSlotConfig>()

            // Разбор строки формата `слот|текст|скин|пинг` из списочной формы.
            fun put(token: String) {
                // The text part cannot contain '|', since every later part is read as skin and
                // then ping.
                val parts = token.split('|')
                val slot = parts.getOrNull(0)?.trim()?.toIntOrNull() ?: return
                if (slot !in 1..slotCount) return
                val idx = slot - 1
                out[idx] = FixedSlotConfig(
                    slot = idx,
                    text = parts.getOrNull(1) ?: "",
                    skin = parts.getOrNull(2)?.trim()?.takeIf { it.isNotEmpty() },
                    ping = parts.getOrNull(3)?.trim()?.toIntOrNull(),
                )
            }
            if (node.isMap) {
                node.childrenMap().forEach { (keyNode, child) ->
                    val slot = keyNode.toString().trim().toIntOrNull() ?: return@forEach
                    if (slot !in 1..slotCount) return@forEach
                    if (child.isMap) {
                        out[slot - 1] = FixedSlotConfig(
                            slot = slot - 1,
                            text = child.node("text").getString() ?: "",
                            skin = child.node("skin").getString()?.trim()?.takeIf { it.isNotEmpty() },
                            ping = child.node("ping").takeIf { !it.virtual() }?.getInt(0),
                        )
                    } else {
                        // The scalar form carries text only, so skin and ping are null.
                        out[slot - 1] = FixedSlotConfig(
                            slot = slot - 1,
                            text = child.getString() ?: "",
                        )
                    }
                }
            } else if (node.isList) {
                node.getList(String::class.java, emptyList<String>())?.forEach(::put)
            }
            return out
        }

        private fun parseGroups(
            node: ConfigurationNode,
            slotCount: Int,
            conditions: ConditionRegistryImpl?,
        ): List<LayoutGroupConfig> {
            if (node.virtual() || !node.isMap) return emptyList()
            val out = mutableListOf<LayoutGroupConfig>()
            node.childrenMap().forEach { (groupKey, child) ->
                val condition = conditions?.parse(child.node("condition").getString("true") ?: "true")
                    ?: Condition { true }
                val slots = parseSlotRanges(child.node("slots"), slotCount)
                // A group whose slots are all invalid or outside the grid is dropped entirely.
                if (slots.isEmpty()) return@forEach
                out += LayoutGroupConfig(
                    id = groupKey.toString(),
                    condition = condition,
                    slots = slots,
                    format = child.node("format").getString()?.takeIf { it.isNotEmpty() },
                    overflowText = child.node("overflow-text").getString()?.takeIf { it.isNotEmpty() },
                )
            }
            return out
        }

        /**
         * Разбирает список «диапазонов» слотов (1-based) в 0-based индексы.
         * Поддерживает диапазоны `10-13`, списки `1,3,5-7` и одиночные номера — в одной строке
         * или в отдельных строках (каждая — элемент YAML-списка). Недопустимые значения тихо
         * пропускаются, дубликаты убираются.
         */
        internal fun parseSlotRanges(node: ConfigurationNode, slotCount: Int): IntArray {
            if (node.virtual()) return IntArray(0)
            val rawTokens: List<String> = if (node.isList) {
                node.childrenList().mapNotNull { it.getString() }
            } else {
                listOfNotNull(node.getString())
            }
            // The linked set removes duplicates and keeps first-seen order, e.g. "5-7,6,1" gives
            // [4, 5, 6, 0].
            val out = linkedSetOf<Int>()
            for (token in rawTokens) {
                for (part in token.split(',')) {
                    val trimmed = part.trim()
                    if (trimmed.isEmpty()) continue
                    if ('-' in trimmed) {
                        // With limit 2, "3-5-7" or a negative bound such as "-2-4" fails to parse
                        // and the part is skipped.
                        val bounds = trimmed.split('-', limit = 2)
                        val a = bounds[0].trim().toIntOrNull() ?: continue
                        val b = bounds[1].trim().toIntOrNull() ?: continue
                        // Reversed bounds work, so "13-10" equals "10-13". A range past the grid
                        // is clipped, so with 80 slots "70-90" yields 70..80. A range wholly
                        // outside the grid yields nothing.
                        val from = minOf(a, b).coerceAtLeast(1)
                        val to = maxOf(a, b).coerceAtMost(slotCount)
                        for (slot in from..to) out += slot - 1
                    } else {
                        val slot = trimmed.toIntOrNull() ?: continue
                        if (slot in 1..slotCount) out += slot - 1
                    }
                }
            }
            return out.toIntArray()
        }
    }
}
