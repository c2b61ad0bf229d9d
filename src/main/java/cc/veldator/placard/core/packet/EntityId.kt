package cc.veldator.placard.core.packet

/** Entity ids are the protocol's plain ints. */
typealias EntityId = Int
