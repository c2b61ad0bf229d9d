// Stand-in for Brigadier's SuggestionsBuilder: collects completions for the word starting at [start].
package com.mojang.brigadier.suggestion

import java.util.concurrent.CompletableFuture

class SuggestionsBuilder(val input: String, val start: Int) {
    private val result = mutableListOf<String>()

    fun suggest(text: String): SuggestionsBuilder = apply { result += text }

    fun suggest(value: Int): SuggestionsBuilder = suggest(value.toString())

    fun build() = Suggestions(result.toList())

    fun buildFuture(): CompletableFuture<Suggestions> = CompletableFuture.completedFuture(build())
}
