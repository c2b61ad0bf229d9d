/*
 * Watches outgoing and incoming PacketEvents traffic and passes a few relevant events to the
 * registered PacketListener objects, and sends this program's own packets through per-viewer
 * PacketEvents users. installHooks registers one MONITOR-priority listener that decodes spawn,
 * destroy, passenger, scoreboard display, player info and interact packets and calls each listener
 * in order. The entity, scoreboard, tab, attribute and bossbar packet helpers all send through
 * send, which resolves the viewer's User via userFor and its UUID-keyed cache. The listener list
 * and user cache are concurrent collections, so the hook threads can read them while other code
 * changes them.
 */
package cc.veldator.placard.packets.packetevents

import cc.veldator.placard.api.viewer.ViewerCapabilities
import cc.veldator.placard.core.packet.AttributePackets
import cc.veldator.placard.core.packet.BossBarPackets
import cc.veldator.placard.core.packet.EntityPackets
import cc.veldator.placard.core.packet.PacketBackend
import cc.veldator.placard.core.packet.PacketListener
import cc.veldator.placard.core.packet.ScoreboardPackets
import cc.veldator.placard.core.packet.TabPackets
import com.github.retrooper.packetevents.PacketEvents
import com.github.retrooper.packetevents.event.PacketListenerAbstract
import com.github.retrooper.packetevents.event.PacketListenerCommon
import com.github.retrooper.packetevents.event.PacketListenerPriority
import com.github.retrooper.packetevents.event.PacketReceiveEvent
import com.github.retrooper.packetevents.event.PacketSendEvent
import com.github.retrooper.packetevents.protocol.entity.type.EntityTypes
import com.github.retrooper.packetevents.protocol.packettype.PacketType
import com.github.retrooper.packetevents.protocol.player.ClientVersion
import com.github.retrooper.packetevents.protocol.player.InteractionHand
import com.github.retrooper.packetevents.protocol.player.User
import com.github.retrooper.packetevents.wrapper.PacketWrapper
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientInteractEntity
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDestroyEntities
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDisplayScoreboard
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoUpdate
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSetPassengers
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnEntity
import io.github.retrooper.packetevents.util.SpigotReflectionUtil
import org.bukkit.Bukkit
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.logging.Level
import java.util.logging.Logger

/**
 * [PacketBackend] implementación para PacketEvents. Cachea [User] vivos
 * por UUID del viewer para no hacer lookups por paquete.
 */
@Suppress("TooManyFunctions")
public class PacketEventsBackend(
  private val logger: Logger = Logger.getLogger("Placard"),
) : PacketBackend {
  /**
   * Devuelve `false` si la API de PacketEvents no está disponible o si
   * consultarla falla.
   */
  public fun isAvailable(): Boolean = runCatching { PacketEvents.getAPI() != null }.getOrDefault(false)

  /**
   * Copy-on-write list, so the hook can iterate on network threads while listeners are added or
   * removed elsewhere.
   */
  private val listeners = CopyOnWriteArrayList<PacketListener>()
  /**
   * Only users that still have a connection state are returned from here; stale entries are
   * removed lazily in userFor or explicitly via evictUser and clearUsers.
   */
  private val userCache = ConcurrentHashMap<UUID, User>()
  /**
   * Counter used only when reflective id generation fails; incrementAndGet makes the first
   * fallback id 1_500_000_001.
   */
  private val fallbackEntityId = AtomicInteger(1_500_000_000)
  /**
   * Holds what registerListener returned, so uninstallHooks can unregister exactly that instance.
   */
  private var registeredHook: PacketListenerCommon? = null

  override val entities: EntityPackets = PacketEventsEntityPackets(::send)

  override val scoreboard: ScoreboardPackets = PacketEventsScoreboardPackets(::send)

  /**
   * The tab helper is given a per-viewer version check; when no user can be resolved, it answers
   * true, treating the viewer as a newer client.
   */
  override val tab: TabPackets =
    PacketEventsTabPackets(::send) { viewer ->
      userFor(viewer)?.clientVersion?.isNewerThanOrEquals(ClientVersion.V_1_21_2) ?: true
    }

  override val attributes: AttributePackets = PacketEventsAttributePackets(::send)

  override val bossbars: BossBarPackets = PacketEventsBossBarPackets(::send)

  public fun installHooks() {
    val hook =
      object : PacketListenerAbstract(PacketListenerPriority.MONITOR) {
        override fun onPacketSend(event: PacketSendEvent) {
          val type = event.packetType
          // Cheap type filter first, so packets that don't matter are never wrapped or decoded.
          if (type != PacketType.Play.Server.SPAWN_ENTITY &&
            type != PacketType.Play.Server.DESTROY_ENTITIES &&
            type != PacketType.Play.Server.SET_PASSENGERS &&
            type != PacketType.Play.Server.DISPLAY_SCOREBOARD &&
            type != PacketType.Play.Server.PLAYER_INFO_UPDATE
          ) {
            return
          }
          // Returning before decoding when nobody is listening avoids building wrappers for
          // nothing.
          if (event.isCancelled || listeners.isEmpty()) return
          val viewer = event.user.uuid ?: return
          try {
            // Any exception from decoding or from a listener ends up in the catch below, so the
            // packet still goes out, but the remaining listeners are skipped for that packet.
            when (type as PacketType.Play.Server) {
              PacketType.Play.Server.SPAWN_ENTITY -> {
                val w = WrapperPlayServerSpawnEntity(event)
                // Only player entities that carry a UUID are reported; any other entity type, or a
                // spawn packet without a UUID, exits the hook.
                if (w.entityType != EntityTypes.PLAYER) return
                val profile = w.uuid.orElse(null) ?: return
                for (l in listeners) l.onEntitySpawn(viewer, w.entityId, profile)
              }

              PacketType.Play.Server.DESTROY_ENTITIES -> {
                val w = WrapperPlayServerDestroyEntities(event)
                val ids = w.entityIds
                for (l in listeners) l.onEntitiesDestroy(viewer, ids)
              }

              PacketType.Play.Server.SET_PASSENGERS -> {
                val w = WrapperPlayServerSetPassengers(event)
                val vehicle = w.entityId
                val passengers = w.passengers
                for (l in listeners) l.onPassengersSet(viewer, vehicle, passengers)
              }

              PacketType.Play.Server.DISPLAY_SCOREBOARD -> {
                val w = WrapperPlayServerDisplayScoreboard(event)
                val objective = w.scoreName
                // 0 = lista de jugadores, 1 = sidebar, 2 = bajo el nombre
                when (w.position) {
                  0 -> {
                    for (l in listeners) l.onExternalPlayerListObjectiveConflict(viewer, objective)
                  }

                  1 -> {
                    for (l in listeners) l.onExternalScoreboardConflict(viewer, objective)
                  }

                  2 -> {
                    for (l in listeners) l.onExternalBelowNameConflict(viewer, objective)
                  }

                  else -> {}
                }
              }

              PacketType.Play.Server.PLAYER_INFO_UPDATE -> {
                val w = WrapperPlayServerPlayerInfoUpdate(event)
                // Only updates that include ADD_PLAYER are forwarded; entries without a profile id
                // are dropped, and if none remain no listener is called.
                if (w.actions.contains(WrapperPlayServerPlayerInfoUpdate.Action.ADD_PLAYER)) {
                  val targets = w.entries.mapNotNull { it.profileId }
                  if (targets.isEmpty()) return
                  for (l in listeners) l.onPlayerInfoAdded(viewer, targets)
                }
              }

              else -> throw NoWhenBranchMatchedException()
            }
          } catch (ex: Throwable) {
            logger.log(Level.FINE, "PacketEvents send hook error for $type", ex)
          }
        }

        override fun onPacketReceive(event: PacketReceiveEvent) {
          // Only the entity interaction packet is decoded on the inbound side; all other client
          // packets return at once.
          if (event.packetType != PacketType.Play.Client.INTERACT_ENTITY) return
          if (event.isCancelled || listeners.isEmpty()) return
          val viewer = event.user.uuid ?: return
          try {
            val w = WrapperPlayClientInteractEntity(event)
            when (w.action) {
              // Attacks are forwarded whatever the hand.
              WrapperPlayClientInteractEntity.InteractAction.ATTACK -> {
                val clicked = w.entityId
                for (l in listeners) l.onInteractEntity(viewer, clicked)
              }

              WrapperPlayClientInteractEntity.InteractAction.INTERACT -> {
                // Interactions from any hand other than the main hand are ignored, so a single
                // right click is reported once.
                if (w.hand != InteractionHand.MAIN_HAND) return
                val clicked = w.entityId
                for (l in listeners) l.onInteractEntity(viewer, clicked)
              }

              else -> {}
            }
          } catch (ex: Throwable) {
            logger.log(Level.FINE, "PacketEvents receive hook error for ${event.packetType}", ex)
          }
        }
      }
    // Requires the PacketEvents API to be initialized; calling this twice replaces registeredHook
    // with the second registration.
    registeredHook = PacketEvents.getAPI().eventManager.registerListener(hook)
  }

  public fun uninstallHooks() {
    // Safe to call when nothing is installed; it clears the handle, so a repeated call does
    // nothing.
    registeredHook?.let { PacketEvents.getAPI().eventManager.unregisterListener(it) }
    registeredHook = null
  }

  /**
   * Prefers the server's own entity id generator through reflection; any failure there falls back
   * to the local counter.
   */
  override fun nextEntityId(): Int =
    runCatching { SpigotReflectionUtil.generateEntityId() }.getOrElse { fallbackEntityId.incrementAndGet() }

  /**
   * Turns the viewer's client version into feature flags; an unresolved viewer is treated as
   * V_1_21_11, so flags gated at or below that version come out true.
   */
  public fun buildCapabilities(viewer: UUID): ViewerCapabilities {
    val user = userFor(viewer)
    val version = user?.clientVersion ?: ClientVersion.V_1_21_11
    return ViewerCapabilities(
      protocolVersion = version.protocolVersion,
      supportsObjectComponents = version.isNewerThanOrEquals(ClientVersion.V_1_21_9),
      supportsDisplayEntities = version.isNewerThanOrEquals(ClientVersion.V_1_19_4),
      supportsNumberFormat = version.isNewerThanOrEquals(ClientVersion.V_1_20_3),
      supportsListOrder = version.isNewerThanOrEquals(ClientVersion.V_1_21_2),
      supportsNameTagDistanceAttribute = version.isNewerThanOrEquals(ClientVersion.V_26_2),
    )
  }

  override fun registerListener(listener: PacketListener) {
    listeners.add(listener)
  }

  override fun unregisterListener(listener: PacketListener) {
    listeners.remove(listener)
  }

  /** Limpia el cache de un viewer. */
  public fun evictUser(uuid: UUID) {
    userCache.remove(uuid)
  }

  /** Limpia el cache de viewers. */
  public fun clearUsers() {
    userCache.clear()
  }

  /** Resuelve y cachea el [User] de PacketEvents para [uuid]. */
  internal fun userFor(uuid: UUID): User? {
    val cached = userCache[uuid]
    if (cached != null) {
      // Un user sin connection state ya no es válido; se quita del cache
      // para que el lookup lo resuelva de nuevo.
      if (cached.connectionState != null) return cached
      // Two-argument remove only drops the entry if it still maps to this stale user, so a fresh
      // user stored by another thread is kept.
      userCache.remove(uuid, cached)
    }
    // Offline players resolve to null and nothing is cached.
    val player = Bukkit.getPlayer(uuid) ?: return null
    val resolved = PacketEvents.getAPI().playerManager.getUser(player)
    // Only non-null users are cached, so a failed lookup is retried on the next call.
    if (resolved != null) userCache[uuid] = resolved
    return resolved
  }

  /** Envía un packet wrapper al viewer; no hace nada si no hay user. */
  internal fun send(
    viewer: UUID,
    wrapper: PacketWrapper<*>,
  ): Unit = userFor(viewer)?.sendPacketSilently(wrapper) ?: Unit
}
