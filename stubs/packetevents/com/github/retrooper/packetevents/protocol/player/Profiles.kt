/* Stand-in for PacketEvents' player holders: game profile, texture property, hand and game mode. */
package com.github.retrooper.packetevents.protocol.player

import java.util.UUID

class UserProfile(val uuid: UUID, val name: String?, val textureProperties: List<TextureProperty> = emptyList())

class TextureProperty(val name: String, val value: String, val signature: String?)

enum class InteractionHand { MAIN_HAND, OFF_HAND }

enum class GameMode { SURVIVAL }
