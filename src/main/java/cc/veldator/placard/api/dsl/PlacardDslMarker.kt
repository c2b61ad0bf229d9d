package cc.veldator.placard.api.dsl

/**
 * 防止 DSL 嵌套作用域混乱。
 */
@DslMarker
annotation class PlacardDslMarker
