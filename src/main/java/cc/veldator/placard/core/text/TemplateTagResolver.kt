/*
 * Turns Placard's custom MiniMessage tags into components for one viewer's render. build wires
 * each tag name to a closure that captures the RenderContext and subject, and the resolve methods
 * look up the registries and return self-closing inserting tags. A missing argument or an unknown
 * name yields an empty component instead of an error. Animation frames are parsed back through the
 * same Context, so placeholders and nested animations inside a frame re-enter this resolver. For
 * head icons whose skin is not cached, a lookup is scheduled, and its callback marks viewers dirty
 * so a later render shows the real head.
 */
package cc.veldator.placard.core.text

import cc.veldator.placard.api.placeholder.PlaceholderValue
import cc.veldator.placard.api.text.Animation
import cc.veldator.placard.api.text.IconDefinition
import cc.veldator.placard.api.text.RenderContext
import cc.veldator.placard.api.viewer.ViewerSession
import cc.veldator.placard.core.placeholder.PlaceholderRegistryImpl
import net.kyori.adventure.key.Key
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.format.NamedTextColor
import net.kyori.adventure.text.minimessage.Context
import net.kyori.adventure.text.minimessage.MiniMessage
import net.kyori.adventure.text.minimessage.tag.Tag
import net.kyori.adventure.text.minimessage.tag.resolver.ArgumentQueue
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver
import net.kyori.adventure.text.`object`.ObjectContents
import net.kyori.adventure.text.`object`.PlayerHeadObjectContents
import java.util.function.BiFunction

/**
 * Builds the per-call [TagResolver] for the four Placard custom tags:
 *
 * - `<ph:NAME[:args]>` / `<ph_raw:NAME[:args]>` — placeholder lookup.
 * - `<icon:NAME>` — sprite/head icon resource by registered name.
 * - `<anim:NAME>` — animation lookup, frame pinned to `RenderContext.tick`.
 *
 * Plus an optional caller-supplied per-viewer [TagResolver].
 *
 * State the resolver needs lives in the registries it queries; the resolver
 * itself holds no per-render state.
 *
 * @param miniMessage the [MiniMessage] used to parse trusted interpolations.
 * @param icons icon registry.
 * @param animations animation registry.
 * @param placeholders placeholder registry.
 * @param skinResolver async skin lookup for head icons.
 * @param allViewers closure that snapshots the registry's currently active
 *   viewers; used to fan out dirty flags after a skin lookup completes.
 * @param legacyAmpersandSupport whether to convert `&` legacy color codes
 *   embedded in placeholder/animation values.
 * @param headLoadingFallback MiniMessage text rendered while a skin lookup
 *   is in flight.
 * @param extraTagResolver supplies an optional per-viewer [TagResolver] added
 *   to every built resolver.
 */
internal class TemplateTagResolver(
	private val miniMessage: MiniMessage,
	private val icons: IconRegistryImpl,
	private val animations: AnimationRegistryImpl,
	private val placeholders: PlaceholderRegistryImpl,
	private val skinResolver: SkinResolver,
	private val allViewers: () -> Collection<ViewerSession>,
	private val legacyAmpersandSupport: () -> Boolean,
	private val headLoadingFallback: () -> String,
	private val extraTagResolver: () -> ((ViewerSession) -> TagResolver?)?,
) {

	/**
	 * Builds the resolver scoped to one render of one viewer. Stateless apart
	 * from the captured lambdas; safe to invoke repeatedly.
	 */
	fun build(context: RenderContext, subject: ViewerSession): TagResolver {
		// Per-call nesting counter for <anim> tags. A self-referential animation
		// pulling itself via <anim:foo> in one of its own frames ratchets the
		// resolver instead of converging — cap the depth and bail with an empty
		// component once we exceed it.
		var animDepth = 0

		// Each closure captures this call's context and subject, so a built resolver must not be
		// reused for another viewer or tick.
		val builder = TagResolver.builder()
			.resolver(TagResolver.resolver("ph", BiFunction { args: ArgumentQueue, _: Context ->
				resolvePlaceholder(args, subject, raw = false)
			}))
			.resolver(TagResolver.resolver("ph_raw", BiFunction { args: ArgumentQueue, _: Context ->
				resolvePlaceholder(args, subject, raw = true)
			}))
			.resolver(TagResolver.resolver("icon", BiFunction { args: ArgumentQueue, _: Context ->
				resolveIcon(args, context, subject)
			}))
			.resolver(TagResolver.resolver("anim", BiFunction { args: ArgumentQueue, ctx: Context ->
				if (animDepth >= MAX_ANIM_DEPTH) {
					// With MAX_ANIM_DEPTH at 4, a fifth nested <anim> inside frames renders as
					// nothing, which stops self-referencing animations.
					Tag.selfClosingInserting(Component.empty())
				} else {
					// The counter rises while a frame is parsed because nested <anim> tags
					// re-enter this closure through ctx.deserialize. The finally block lowers it
					// even if parsing throws, so later sibling tags are not wrongly cut off.
					animDepth++
					try {
						resolveAnimation(args, ctx, context)
					} finally {
						animDepth--
					}
				}
			}))

		// Either the supplier or its result may be null, and then no extra resolver is added.
		extraTagResolver()?.invoke(subject)?.let(builder::resolver)

		return builder.build()
	}

	// ------------------------------------------------------------------
	// Tag implementations
	// ------------------------------------------------------------------

	private fun resolvePlaceholder(args: ArgumentQueue, subject: ViewerSession, raw: Boolean): Tag {
		if (!args.hasNext()) return Tag.selfClosingInserting(Component.empty())
		// For example, <ph:papi:%species%> arrives as the arguments "papi" and "%species%" and
		// becomes the key "papi:%species%".
		val key = collectRemainingArgs(args)
		val value = placeholders.resolve(subject, key) ?: return Tag.selfClosingInserting(Component.empty())
		// An untrusted value under plain <ph> is inserted as literal text, so any tags inside it
		// show as written.
		if (!raw && !value.trustedMiniMessage) {
			return Tag.selfClosingInserting(Component.text(value.text))
		}
		// Legacy & codes are converted before parsing so they become MiniMessage tags. Parsing
		// uses the injected miniMessage, not the render Context.
		val source = if (legacyAmpersandSupport()) LegacyToMiniMessage.convert(value.text) else value.text
		return Tag.selfClosingInserting(miniMessage.deserialize(source))
	}

	private fun resolveIcon(args: ArgumentQueue, context: RenderContext, subject: ViewerSession): Tag {
		if (!args.hasNext()) return Tag.selfClosingInserting(Component.empty())
		// Only the first argument is read, and any further arguments are ignored.
		val alias = args.pop().value()
		val definition = icons.get(alias) ?: return Tag.selfClosingInserting(Component.empty())

		// Clients that cannot show object components get the definition's fallback MiniMessage
		// text instead.
		if (!context.viewer.capabilities.supportsObjectComponents) {
			return Tag.selfClosingInserting(miniMessage.deserialize(definition.fallback))
		}

		return when (definition) {
			is IconDefinition.Sprite -> {
				// Atlas or sprite strings that are not valid keys drop to the fallback instead of
				// failing the whole render.
				val atlas = parseKeyOrNull(definition.atlas)
					?: return Tag.selfClosingInserting(miniMessage.deserialize(definition.fallback))
				val sprite = parseKeyOrNull(definition.sprite)
					?: return Tag.selfClosingInserting(miniMessage.deserialize(definition.fallback))
				// Setting an explicit color keeps the icon from inheriting the color of the
				// surrounding text.
				Tag.selfClosingInserting(
					Component.`object`(ObjectContents.sprite(atlas, sprite)).color(NamedTextColor.WHITE),
				)
			}

			is IconDefinition.Head -> {
				// The head source may itself be a single placeholder, resolved per subject before
				// the skin lookup.
				val resolvedSource = expandInlinePlaceholders(definition.source, subject)
				// A cache hit returns the skin at once. A miss returns null and runs the callback
				// when the lookup finishes.
				val cached = skinResolver.resolveOrSchedule(resolvedSource) {
					// Mark every surface dirty so the next render picks up the
					// resolved skin.
					markSkinSurfacesDirty(context.viewer)
					// The rendering viewer is marked even if the snapshot of active viewers leaves
					// it out.
					allViewers().forEach(::markSkinSurfacesDirty)
				}
				if (cached == null) {
					// The fallback text is read on every miss, so changes to it take effect
					// without rebuilding.
					return Tag.selfClosingInserting(miniMessage.deserialize(headLoadingFallback()))
				}
				// Only the profile fields the cached skin actually has are set on the head.
				val builder = ObjectContents.playerHead().hat(definition.hat)
				cached.uuid?.let { builder.id(it) }
				cached.name?.let { builder.name(it) }
				// A texture without a signature is added as an unsigned property.
				cached.textureValue?.let { texture ->
					val prop = cached.textureSignature?.let { PlayerHeadObjectContents.property("textures", texture, it) }
						?: PlayerHeadObjectContents.property("textures", texture)
					builder.profileProperty(prop)
				}
				Tag.selfClosingInserting(Component.`object`(builder.build()).color(NamedTextColor.WHITE))
			}
		}
	}

	private fun resolveAnimation(args: ArgumentQueue, ctx: Context, context: RenderContext): Tag {
		if (!args.hasNext()) return Tag.selfClosingInserting(Component.empty())
		val id = args.pop().value()
		val animation = animations.get(id) ?: return Tag.selfClosingInserting(Component.empty())
		// The frame depends only on the tick, so every viewer rendered on the same tick sees the
		// same frame.
		var frame = animation.frameAt(context.tick)
		if (legacyAmpersandSupport()) frame = LegacyToMiniMessage.convert(frame)
		// Rewrite %tag% sequences to <ph:tag> so the ph-tag resolver picks
		// them up during deserialization.
		if (frame.indexOf('%') >= 0) {
			// For example, "Hi %player_name%!" becomes "Hi <ph:player_name>!". The indexOf check
			// skips the regex when there is no percent sign.
			frame = PERCENT_PLACEHOLDER.replace(frame) { "<ph:${it.groupValues[1]}>" }
		}
		// Parsing through ctx applies this same resolver, which is how <ph> and nested <anim> tags
		// in the frame resolve.
		return Tag.selfClosingInserting(ctx.deserialize(frame))
	}

	// ------------------------------------------------------------------
	// Helpers
	// ------------------------------------------------------------------

	/** Pokes every default surface so the next render reflects a freshly resolved skin. */
	private fun markSkinSurfacesDirty(viewer: ViewerSession) {
		// These six surface ids are fixed, so a surface with any other id is not refreshed after a
		// skin loads.
		viewer.markDirty("nametag")
		viewer.markDirty("sidebar")
		viewer.markDirty("tablist")
		viewer.markDirty("hologram")
		viewer.markDirty("bossbar")
		viewer.markDirty("belowname")
	}

	/**
	 * Only a source that is wholly one placeholder expands. For example, " <ph:skin> " resolves
	 * "skin", an unknown placeholder gives "", and any other text is returned untrimmed.
	 */
	private fun expandInlinePlaceholders(source: String, subject: ViewerSession): String {
		val trimmed = source.trim()
		val phMatch = INLINE_PH.matchEntire(trimmed)
		if (phMatch != null) return placeholders.resolve(subject, phMatch.groupValues[1])?.text ?: ""
		val pctMatch = INLINE_PERCENT_PH.matchEntire(trimmed)
		if (pctMatch != null) return placeholders.resolve(subject, pctMatch.groupValues[1])?.text ?: ""
		return source
	}

	/**
	 * Empties the remaining [ArgumentQueue] by joining values with `:`.
	 *
	 * Joining keeps multi-arg placeholders (`<ph:papi:%species%:comparison:false>`)
	 * working as a single key.
	 */
	private fun collectRemainingArgs(args: ArgumentQueue): String {
		val parts = mutableListOf<String>()
		// Joining the arguments again with ":" rebuilds a key whose parts were split apart by
		// MiniMessage.
		while (args.hasNext()) parts.add(args.pop().value())
		return parts.joinToString(":")
	}

	/**
	 * Key.key throws on malformed input, and runCatching turns that into null.
	 */
	private fun parseKeyOrNull(raw: String): Key? = runCatching { Key.key(raw) }.getOrNull()

	private companion object {
		const val MAX_ANIM_DEPTH = 4
		// Names may contain only letters, digits, "_", ".", ":" and "-", so text like "50% off %"
		// is left alone.
		val PERCENT_PLACEHOLDER = Regex("%([a-zA-Z0-9_.:-]+)%")
		// [^>]+ stops at the first ">", so a name with ">" in it never matches.
		val INLINE_PH = Regex("^<ph:([^>]+)>$")
		val INLINE_PERCENT_PH = Regex("^%([a-zA-Z0-9_.:-]+)%$")
	}
}
