package cc.veldator.placard.surface.nametag

import java.util.UUID

/** 目标玩家的跟踪状态。 */
data class TargetPlayerState(
  val entityId: Int,
  val uuid: UUID,
  val name: String,
  val x: Double,
  val y: Double,
  val z: Double,
  val sneaking: Boolean,
  val invisible: Boolean,
  val spectator: Boolean,
  /** 目标所在世界，默认空串。 */
  val world: String = "",
  /** 游戏模式名，默认 SURVIVAL。 */
  val gameMode: String = "SURVIVAL",
)
