/*
 * Keeps animations in a concurrent map keyed by id, so registering the same id again replaces the
 * earlier entry; all() returns a copied list rather than a live view.
 */
package cc.veldator.placard.core.text

import cc.veldator.placard.api.text.Animation
import cc.veldator.placard.api.text.AnimationRegistry
import java.util.concurrent.ConcurrentHashMap

class AnimationRegistryImpl : AnimationRegistry {
    private val animations = ConcurrentHashMap<String, Animation>()

    override fun get(id: String): Animation? = animations[id]

    override fun all(): Collection<Animation> = animations.values.toList()

    override fun register(animation: Animation) {
        animations[animation.id] = animation
    }

    override fun unregister(id: String): Boolean = animations.remove(id) != null

    fun clear() {
        animations.clear()
    }

    /**
     * New entries go in before stale ids are pruned, so a kept id is never missing mid-swap; an
     * empty list empties the registry.
     */
    fun replaceAll(next: List<Animation>) {
        val nextIds = next.mapTo(HashSet(next.size)) { it.id }
        next.forEach(::register)
        animations.keys.removeIf { it !in nextIds }
    }
}
