/*
 * Display entity kinds for DisplayEntitySpec; TEXT is the only value.
 */
package cc.veldator.placard.core.packet

enum class DisplayKind { TEXT }
