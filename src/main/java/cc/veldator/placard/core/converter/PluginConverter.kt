package cc.veldator.placard.core.converter

import java.nio.file.Path

/**
 * Imports holograms from a third-party plugin's data folder into Placard.
 * Each converter is given the source plugin folder and the target Placard
 * data folder.
 */
interface PluginConverter {
    val id: String
    val pluginFolderName: String
    /**
     * Writes under targetDataDir and reports imported ids, warnings and errors.
     */
    fun convert(sourceDir: Path, targetDataDir: Path): ConversionResult
}
