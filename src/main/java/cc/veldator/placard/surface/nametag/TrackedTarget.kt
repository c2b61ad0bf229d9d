package cc.veldator.placard.surface.nametag

import cc.veldator.placard.core.packet.CollisionRule
import net.kyori.adventure.text.Component
import java.util.UUID

/** 一个追踪表项：按目标维护渲染 team + 实体组合锚点状态。 */
internal class TrackedTarget(val entityId: Int, var targetUuid: UUID) {
  var attached: AttachedNametag? = null
  /** 挂在目标上的 text display 实体 id,-1 表示没有;其余字段记录上次下发给客户端的状态。 */
  var displayEntityId = -1
  var lastText: Component? = null
  var lastAppliedConfig: NametagConfig? = null
  var wasSneaking = false
  var offsetX = 0f
  var offsetY = 0f
  var offsetZ = 0f
  val hasAttached: Boolean get() = displayEntityId != -1
  /** 该目标真实 passengers 的快照。 */
  var realPassengers: IntArray? = null

  /** plcd_h_ hide team 是否已创建。 */
  var hideTeamSent = false
  /** 上次下发的 hide team 碰撞 rule,[NametagTeams.ensureVanillaTagHidden] 据此决定是否补发 UPDATE。 */
  var lastHideCollision: CollisionRule? = null

  /** plcd_t_ display team 是否已创建。 */
  var displayTeamSent = false
  /** 上次下发的 display team 内容，用于去重。 */
  var lastTeamPrefix: Component? = null
  var lastTeamSuffix: Component? = null
  var lastTeamCollision: CollisionRule? = null

  /** 渲染快照槽，跟表项同生命周期。 */
  var targetSlot: NametagRenderCache.TargetRenderSlot? = null

  /** 懒缓存的 team 名。 */
  private var cachedHideTeam: String? = null
  /**
   * entityId is a val, so a cached name never goes stale.
   */
  private var cachedDisplayTeam: String? = null

  /** 隐藏用 team 名 plcd_h_<entityId hex>(≤16)。 */
  fun hideTeamName(): String = cachedHideTeam ?: ("plcd_h_" + entityId.toUInt().toString(16)).also { cachedHideTeam = it }

  /** 渲染 team 名 plcd_t_<entityId hex>(≤16)。 */
  fun displayTeamName(): String =
      cachedDisplayTeam ?: ("plcd_t_" + entityId.toUInt().toString(16)).also { cachedDisplayTeam = it }
}
