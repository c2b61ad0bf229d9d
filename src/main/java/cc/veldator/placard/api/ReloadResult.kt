package cc.veldator.placard.api

/**
 * 重载结果。
 */
sealed interface ReloadResult {
    /** 重载成功。 */
    data class Success(val durationMillis: Long) : ReloadResult
    /** 重载失败，列出所有校验错误。 */
    data class Failure(val errors: List<ConfigError>) : ReloadResult
}
