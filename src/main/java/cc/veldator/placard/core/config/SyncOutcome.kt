/*
 * Names the five outcomes a config sync can report, one per constant.
 */
package cc.veldator.placard.core.config

public enum class SyncOutcome {
    CREATED,
    UNCHANGED,
    REPLACED_DEFAULT,
    MERGED_MISSING,
    SKIPPED_INVALID,
}
