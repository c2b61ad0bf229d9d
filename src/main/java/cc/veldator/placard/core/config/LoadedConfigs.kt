/*
 * Bundles the main settings, icons, frame animations, profiles and message strings into one value
 * with read-only properties.
 */
package cc.veldator.placard.core.config

import cc.veldator.placard.api.text.IconDefinition
import cc.veldator.placard.core.text.FrameAnimation

public data class LoadedConfigs(
    val main: MainConfig,
    val icons: List<IconDefinition>,
    val animations: List<FrameAnimation>,
    val profiles: List<LoadedProfileData>,
    val messages: Map<String, String>,
)
