/*
 * Selects whether objective scores are shown as integers or as hearts.
 */
package cc.veldator.placard.core.packet

enum class ObjectiveRenderType { INTEGER, HEARTS }
