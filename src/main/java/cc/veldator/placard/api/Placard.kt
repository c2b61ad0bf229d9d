/*
 * Defines the single entry point an addon uses to reach Placard's registries and runtime controls.
 * The DSL builders in this document hold a Placard and register everything through it, using
 * profiles, holograms, icons, animations, placeholders, conditions and actions, and calling
 * conditions.parse for expressions. An implementation is published to callers through
 * PlacardProvider.register. The override and surface methods act on one viewer, identified by
 * UUID, and return a Boolean result. The persist flag defaults to false, so a plain call changes
 * only runtime state.
 */
package cc.veldator.placard.api

import cc.veldator.placard.api.action.ActionRegistry
import cc.veldator.placard.api.condition.ConditionRegistry
import cc.veldator.placard.api.hologram.HologramRegistry
import cc.veldator.placard.api.module.ModuleManager
import cc.veldator.placard.api.placeholder.PlaceholderRegistry
import cc.veldator.placard.api.profile.ProfileRegistry
import cc.veldator.placard.api.text.AnimationRegistry
import cc.veldator.placard.api.text.IconRegistry
import cc.veldator.placard.api.text.TemplateCompiler
import cc.veldator.placard.api.viewer.ViewerRegistry
import java.util.UUID

/**
 * Main facade of Placard.
 *
 * Java-friendly imperative access is available through
 * [cc.veldator.placard.api.PlacardProvider.get].
 *
 * It gives access to every registry (profiles, holograms, icons,
 * placeholders, actions, conditions) and to the runtime itself
 * (viewers, modules, reload, overrides).
 */
interface Placard {

    /** Profile registry. */
    val profiles: ProfileRegistry

    /** Hologram registry. */
    val holograms: HologramRegistry

    /** Icon registry. */
    val icons: IconRegistry

    /** Animation registry. */
    val animations: AnimationRegistry

    /** Placeholder registry. */
    val placeholders: PlaceholderRegistry

    /** Condition registry. */
    val conditions: ConditionRegistry

    /** Action registry. */
    val actions: ActionRegistry

    /**
     * Module manager, exposed alongside the registries so addons reach it through the same facade.
     */
    val modules: ModuleManager

    /**
     * Viewer registry; setProfileOverride, setSurfaceEnabled and refreshViewer all identify a
     * viewer by the same UUID.
     */
    val viewers: ViewerRegistry

    /**
     * Template compiler, available from the facade next to the text registries.
     */
    val templates: TemplateCompiler

    /** Current tick. */
    fun currentTick(): Long

    /** Triggers a reload. */
    fun reload(): ReloadResult

    /**
     * Sets a viewer override for [profileId] (null clears the override).
     *
     * @param persist if true, the viewer's new override is also persisted.
     * Defaults to false.
     */
    fun setProfileOverride(viewer: UUID, profileId: String?, persist: Boolean = false): Boolean

    /**
     * Enables or disables a hologram/surface for one viewer.
     *
     * @param persist if true, the hidden/visible state for this viewer is
     * also persisted. Defaults to false.
     */
    fun setSurfaceEnabled(viewer: UUID, surfaceId: String, enabled: Boolean, persist: Boolean = false): Boolean

    /** Repaints a viewer. */
    fun refreshViewer(viewer: UUID)
}
