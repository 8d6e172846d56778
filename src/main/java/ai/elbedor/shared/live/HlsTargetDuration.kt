package ai.elbedor.shared.live

import kotlin.math.ceil
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Нормализация HLS-плейлиста: `#EXT-X-TARGETDURATION` приводится к `ceil(max EXTINF)`
 * по всем сегментам плейлиста, если заявленное значение больше.
 */
public object HlsTargetDuration {

    private val targetDurationTag: Regex = Regex("^#EXT-X-TARGETDURATION:(\\d+)", RegexOption.MULTILINE)

    private val segmentDurationTag: Regex = Regex("^#EXTINF:(\\d+(?:\\.\\d+)?)", RegexOption.MULTILINE)

    /**
     * Вернуть плейлист с `#EXT-X-TARGETDURATION`, уменьшенным до `ceil(max EXTINF)`. Если тега
     * TARGETDURATION или сегментов нет, либо он уже не больше `ceil(max EXTINF)` — возвращается как есть.
     */
    public fun normalize(playlist: String): String {
        // Only the first TARGETDURATION tag is read and rewritten.
        val target = targetDurationTag.find(playlist) ?: return playlist
        val current = target.groupValues[1].toLongOrNull() ?: return playlist
        val maxDuration = segmentDurationTag.findAll(playlist)
            .mapNotNull { it.groupValues[1].toDoubleOrNull() }
            .maxOrNull() ?: return playlist
        // When every EXTINF is zero, the value is left as is rather than lowered to 0.
        if (maxDuration <= 0) return playlist
        // With a max EXTINF of 5.005 the ceiling is 6. A declared 10 becomes 6, and a declared 6
        // or less stays, so the value is only ever lowered.
        val required = ceil(maxDuration).toLong()
        if (required >= current) return playlist
        return playlist.replaceRange(target.range, "#EXT-X-TARGETDURATION:$required")
    }
}
