/* Stand-in for Bukkit's Entity: what region ownership is asked about. */
package org.bukkit.entity

import java.util.UUID

interface Entity {
    val uniqueId: UUID
    val entityId: Int
}
