/*
 * Names the three actions an ObjectiveSpec can request for an objective.
 */
package cc.veldator.placard.core.packet

enum class ObjectiveAction { CREATE, UPDATE, REMOVE }
