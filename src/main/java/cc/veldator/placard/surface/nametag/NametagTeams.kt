/*
 * Keeps two scoreboard teams per tracked target in sync for one viewer's client. The hide team
 * hides the vanilla nametag, and the render team shows a prefix and suffix. The flags and
 * last-sent values on TrackedTarget record what that client already has, so each team is created
 * once, updated only when its values change, and removed only if it exists. The removal methods
 * clear that state and report whether a REMOVE was sent; cleanupViewer uses that result to decide
 * whether to restore the name tag distance.
 */
package cc.veldator.placard.surface.nametag

import cc.veldator.placard.api.viewer.ViewerSession
import cc.veldator.placard.core.PlacardEngine
import cc.veldator.placard.core.packet.CollisionRule
import cc.veldator.placard.core.packet.NameTagVisibility
import cc.veldator.placard.core.packet.TeamAction
import cc.veldator.placard.core.packet.TeamSpec
import net.kyori.adventure.text.Component
import java.util.UUID

/** 追踪表项持有的两个 scoreboard team(plcd_h_ 隐藏、plcd_t_ 渲染)的发包与状态维护。
 *
 *  表项 [TrackedTarget] 里存的是 team 创建/缓存状态，对应的 team 发包全经此处。
 */
internal class NametagTeams(private val engine: PlacardEngine) {

  /** 隐藏目标的 vanilla 名牌:
   *  ①首次创建 plcd_h_ team(NEVER 可见)、加目标为成员，客户端支持时发 name_tag_distance=0;
   *  ②已创建过则仅在碰撞 rule 变化时发 TeamAction.UPDATE。 */
  fun ensureVanillaTagHidden(
    viewer: ViewerSession,
    target: TargetPlayerState,
    entry: TrackedTarget,
    collision: CollisionRule,
  ) {
    // Once the hide team exists, the target is already a member, so only a collision change causes
    // a packet; the same collision passed again sends nothing.
    if (entry.hideTeamSent) {
      if (entry.lastHideCollision != collision) {
        // 目标已在 team 内，只同步规格、不重复加成员
        entry.lastHideCollision = collision
        engine.packetBackend.scoreboard.sendTeam(
            viewer.uuid,
            TeamSpec(
                name = entry.hideTeamName(),
                action = TeamAction.UPDATE,
                visibility = NameTagVisibility.NEVER,
                collision = collision,
            ),
        )
      }
      return
    }
    // Recording the flag and collision here sends every later call down the update branch, so the
    // member is added only once.
    entry.hideTeamSent = true
    entry.lastHideCollision = collision
    engine.packetBackend.scoreboard.sendTeam(
        viewer.uuid,
        TeamSpec(
            name = entry.hideTeamName(),
            action = TeamAction.CREATE,
            visibility = NameTagVisibility.NEVER,
            collision = collision,
            // 成员按玩家名寻址
            entries = listOf(target.name),
        ),
    )
    // The distance attribute is set to 0 only when the team is created; cleanupViewer sets it back
    // to 64 for targets whose hide team it removes.
    if (viewer.capabilities.supportsNameTagDistanceAttribute) {
      engine.packetBackend.attributes.sendEntityAttribute(
          viewer.uuid, target.entityId, "minecraft:name_tag_distance", 0.0,
      )
    }
  }

  /** TEAM_RENDER 模式:用配置里的 collision 把 prefix/suffix 喂进渲染 team。 */
  fun updateTeamMode(
    viewer: ViewerSession,
    target: TargetPlayerState,
    entry: TrackedTarget,
    config: NametagConfig,
    prefix: Component,
    suffix: Component,
  ) {
    applyTeamRender(viewer, target, entry, prefix, suffix, config.collision)
  }

  /** 发送/更新渲染 team(plcd_t_)。首次发 CREATE 并加目标为成员；之后仅在 prefix、suffix
   *  或 collision 真正变化时发 UPDATE。 */
  fun applyTeamRender(
    viewer: ViewerSession,
    target: TargetPlayerState,
    entry: TrackedTarget,
    prefix: Component,
    suffix: Component,
    collision: CollisionRule,
  ) {
    // created is true on the first call and again after removeDisplayTeam clears the flag, so the
    // dedup check below is skipped and a CREATE always goes out.
    val created = !entry.displayTeamSent
    // collision 也纳入去重键
    if (!created && entry.lastTeamPrefix == prefix && entry.lastTeamSuffix == suffix &&
        entry.lastTeamCollision == collision) return
    entry.displayTeamSent = true
    entry.lastTeamPrefix = prefix
    entry.lastTeamSuffix = suffix
    entry.lastTeamCollision = collision
    val action = if (created) TeamAction.CREATE else TeamAction.UPDATE
    engine.packetBackend.scoreboard.sendTeam(
        viewer.uuid,
        TeamSpec(
            name = entry.displayTeamName(),
            action = action,
            prefix = prefix,
            suffix = suffix,
            visibility = NameTagVisibility.ALWAYS,
            collision = collision,
            // 成员只随 CREATE 携带一次,UPDATE 成员集为空
            entries = if (action == TeamAction.CREATE) listOf(target.name) else emptyList(),
        ),
    )
  }

  fun removeHideTeam(viewer: UUID, entry: TrackedTarget): Boolean {
    // Returns false without sending anything when the client has no hide team.
    if (!entry.hideTeamSent) return false
    entry.hideTeamSent = false
    // After this reset, the next ensureVanillaTagHidden creates the team again and re-adds the
    // member.
    entry.lastHideCollision = null
    engine.packetBackend.scoreboard.sendTeam(viewer, TeamSpec(name = entry.hideTeamName(), action = TeamAction.REMOVE))
    return true
  }

  fun removeDisplayTeam(viewer: UUID, entry: TrackedTarget): Boolean {
    if (!entry.displayTeamSent) return false
    entry.displayTeamSent = false
    // Clearing the last values keeps stale state from being compared after the team is recreated.
    entry.lastTeamPrefix = null
    entry.lastTeamSuffix = null
    entry.lastTeamCollision = null
    engine.packetBackend.scoreboard.sendTeam(viewer, TeamSpec(name = entry.displayTeamName(), action = TeamAction.REMOVE))
    return true
  }

  /** 把该表项已创建过的两个 team 都 REMOVE。 */
  fun removeAllForEntry(viewer: UUID, entry: TrackedTarget) {
    // Each removal checks its own flag, so an entry with neither team sends no packets.
    removeHideTeam(viewer, entry)
    removeDisplayTeam(viewer, entry)
  }

  /** 移除某 viewer 的全部 plcd_ team;曾隐藏过的目标恢复 name_tag_distance=64。 */
  fun cleanupViewer(viewer: ViewerSession, tracked: Collection<TrackedTarget>) {
    val restoreDistance = viewer.capabilities.supportsNameTagDistanceAttribute
    for (entry in tracked) {
      // hadHide is true only for entries whose hide team was just removed, and only those get
      // their distance restored.
      val hadHide = removeHideTeam(viewer.uuid, entry)
      removeDisplayTeam(viewer.uuid, entry)
      if (restoreDistance && hadHide) {
        engine.packetBackend.attributes.sendEntityAttribute(
            viewer.uuid, entry.entityId, "minecraft:name_tag_distance", 64.0,
        )
      }
    }
  }
}
