/* Stand-in for PacketEvents' packet wrapper base: a packet as a plain holder of its fields. */
package com.github.retrooper.packetevents.wrapper

import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon

abstract class PacketWrapper<T : PacketWrapper<T>>(val packetType: PacketTypeCommon)
