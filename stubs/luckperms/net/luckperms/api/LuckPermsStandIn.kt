/*
 * Stand-in for the LuckPerms plug-in (its API is the real net.luckperms:api): an in-memory
 * implementation of the API interfaces Placard calls, kept to those members through
 * java.lang.reflect.Proxy, registered with LuckPermsProvider as LuckPerms does. Groups (weight,
 * prefix, suffix, meta, parents) and each user's group come from plugins/LuckPerms/groups.yml;
 * changing a user's group posts UserDataRecalculateEvent.
 */
package net.luckperms.api

import net.luckperms.api.event.EventSubscription
import net.luckperms.api.event.LuckPermsEvent
import net.luckperms.api.event.user.UserDataRecalculateEvent
import net.luckperms.api.model.group.Group
import net.luckperms.api.model.user.User
import net.luckperms.api.query.QueryOptions
import org.bukkit.Bukkit
import org.bukkit.plugin.java.JavaPlugin
import org.yaml.snakeyaml.Yaml
import java.io.File
import java.lang.reflect.Proxy
import java.util.Optional
import java.util.OptionalInt
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.function.Consumer

class LuckPermsStandIn : JavaPlugin() {
    private class GroupData(val name: String, val weight: Int, val prefix: String?, val suffix: String?, val meta: Map<String, String>, val parents: List<String>)

    private val groups = ConcurrentHashMap<String, GroupData>()
    private val userGroups = ConcurrentHashMap<String, String>()
    private val primaryGroups = ConcurrentHashMap<UUID, String>()
    private val subscriptions = CopyOnWriteArrayList<Pair<Class<*>, Consumer<Any>>>()
    private lateinit var api: LuckPerms

    @Suppress("UNCHECKED_CAST")
    override fun onEnable() {
        val file = File(dataFolder, "groups.yml")
        val root = if (file.isFile) Yaml().load<Map<String, Any?>>(file.readText()) ?: emptyMap() else emptyMap()
        (root["groups"] as? Map<String, Map<String, Any?>>)?.forEach { (name, g) ->
            groups[name.lowercase()] = GroupData(
                name.lowercase(), (g["weight"] as? Number)?.toInt() ?: 0, g["prefix"]?.toString(), g["suffix"]?.toString(),
                (g["meta"] as? Map<String, Any?>)?.mapValues { it.value.toString() } ?: emptyMap(),
                (g["parents"] as? List<Any?>)?.map { it.toString().lowercase() } ?: emptyList(),
            )
        }
        groups.putIfAbsent("default", GroupData("default", 0, null, null, emptyMap(), emptyList()))
        (root["users"] as? Map<String, Any?>)?.forEach { (name, group) -> userGroups[name.lowercase()] = group.toString().lowercase() }
        api = proxy(
            "getUserManager" to { _ -> proxy<Any>("getUser" to { a -> user(a[0] as UUID) }, type = net.luckperms.api.model.user.UserManager::class.java) },
            "getGroupManager" to { _ -> proxy<Any>("getGroup" to { a -> groups[(a[0] as String).lowercase()]?.let(::group) }, type = net.luckperms.api.model.group.GroupManager::class.java) },
            "getContextManager" to { _ ->
                val options = proxy<QueryOptions>()
                // The query options object has no methods, so any call made on it throws, unlike
                // LuckPerms' real QueryOptions.
                proxy<Any>("getQueryOptions" to { _ -> Optional.of(options) }, "getStaticQueryOptions" to { _ -> options }, type = net.luckperms.api.context.ContextManager::class.java)
            },
            "getEventBus" to { _ ->
                proxy<Any>("subscribe" to { a ->
                    @Suppress("UNCHECKED_CAST")
                    val entry = a[a.size - 2] as Class<*> to a[a.size - 1] as Consumer<Any>
                    subscriptions += entry
                    proxy<EventSubscription<*>>("close" to { _ -> subscriptions.remove(entry) })
                }, type = net.luckperms.api.event.EventBus::class.java)
            },
        )
        LuckPermsProvider.register(api)
    }

    override fun onDisable() {
        LuckPermsProvider.unregister()
    }

    /** Moves an online player to another primary group and posts the recalculation, as LuckPerms does. */
    fun setGroup(uuid: UUID, groupName: String) {
        require(groups.containsKey(groupName.lowercase())) { "Group $groupName does not exist" }
        primaryGroups[uuid] = groupName.lowercase()
        val user = user(uuid) ?: return
        // The posted event answers only getUser; any other member of it throws, unlike LuckPerms'
        // own event.
        val event = proxy<UserDataRecalculateEvent>("getUser" to { _ -> user })
        post(UserDataRecalculateEvent::class.java, event)
    }

    private fun post(type: Class<out LuckPermsEvent>, event: LuckPermsEvent) {
        subscriptions.filter { it.first == type }.forEach { it.second.accept(event) }
    }

    /** The user of an online player; LuckPerms keeps only those loaded. */
    private fun user(uuid: UUID): User? {
        val name = Bukkit.getPlayer(uuid)?.name ?: return null
        val primary = primaryGroups.computeIfAbsent(uuid) { userGroups[name.lowercase()] ?: "default" }
        val chain = inherited(primary, LinkedHashSet())
        // Prefix and suffix come from the nearest group in the inheritance chain that has one,
        // rather than by prefix priority as LuckPerms picks them.
        val meta = proxy<Any>(
            "getPrefix" to { _ -> chain.firstNotNullOfOrNull { it.prefix } },
            "getSuffix" to { _ -> chain.firstNotNullOfOrNull { it.suffix } },
            "getMeta" to { _ -> chain.reversed().flatMap { it.meta.entries }.associate { it.key to listOf(it.value) } },
            type = net.luckperms.api.cacheddata.CachedMetaData::class.java,
        )
        return proxy(
            "getUniqueId" to { _ -> uuid },
            "getPrimaryGroup" to { _ -> primary },
            "getInheritedGroups" to { _ -> chain.map(::group) },
            "getCachedData" to { _ -> proxy<Any>("getMetaData" to { _ -> meta }, type = net.luckperms.api.cacheddata.CachedDataManager::class.java) },
        )
    }

    /** The group and every parent it inherits from, nearest first. */
    private fun inherited(name: String, seen: LinkedHashSet<GroupData>): List<GroupData> {
        val data = groups[name] ?: return seen.toList()
        if (seen.add(data)) data.parents.forEach { inherited(it, seen) }
        return seen.toList()
    }

    private fun group(data: GroupData): Group = proxy(
        "getName" to { _ -> data.name },
        "getWeight" to { _ -> if (data.weight != 0) OptionalInt.of(data.weight) else OptionalInt.empty() },
    )

    private inline fun <reified T> proxy(vararg methods: Pair<String, (Array<Any?>) -> Any?>): T = proxy(*methods, type = T::class.java)

    @Suppress("UNCHECKED_CAST")
    private fun <T> proxy(vararg methods: Pair<String, (Array<Any?>) -> Any?>, type: Class<*>): T {
        val table = methods.toMap()
        return Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { self, method, args ->
            when (method.name) {
                "equals" -> self === args?.get(0)
                "hashCode" -> System.identityHashCode(self)
                "toString" -> "${type.simpleName}(stand-in)"
                else -> table[method.name]?.invoke(args ?: emptyArray())
                    ?: if (method.name in table) null else throw UnsupportedOperationException("${type.simpleName}.${method.name} is not part of the stand-in")
            }
        } as T
    }
}
