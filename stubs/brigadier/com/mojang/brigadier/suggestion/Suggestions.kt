// Stand-in for Brigadier's Suggestions: the completions a provider offered.
package com.mojang.brigadier.suggestion

class Suggestions(val list: List<String>)
