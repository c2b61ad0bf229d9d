package cc.veldator.placard.api

/**
 * 配置文件校验错误。
 *
 * @property file 出错的配置文件。
 * @property path 错误在文档中的位置。
 * @property reason 人类可读的错误原因。
 */
data class ConfigError(
    val file: String,
    val path: String,
    val reason: String,
)
