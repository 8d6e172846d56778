package ai.elbedor.shared.live

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Подставляет в HLS **медиаплейлист** тег `#EXT-X-START:TIME-OFFSET=-N`,
 * чтобы плеер стартовал за `N` секунд до конца плейлиста.
 *
 * Мультивариантные плейлисты, не-m3u8 текст и плейлисты, где `#EXT-X-START` уже есть,
 * возвращаются без изменений.
 */
public object HlsLiveStart {

    private const val PLAYLIST_HEADER: String = "#EXTM3U"
    private const val START_TAG: String = "#EXT-X-START:"

    /**
     * Вставить тег со смещением [secondsFromEnd] от конца сразу за строкой заголовка `#EXTM3U`.
     *
     * **[secondsFromEnd] должен быть положительным**: в `TIME-OFFSET` отрицательное значение
     * отсчитывается от конца плейлиста, поэтому в теге ставится знак минус.
     */
    public fun anchor(playlist: String, secondsFromEnd: Int): String {
        require(secondsFromEnd > 0) { "secondsFromEnd должно быть положительным: $secondsFromEnd" }
        // Тег пишем только в медиаплейлист: заголовок после ведущих пробелов, тега старта ещё нет,
        // и есть хотя бы один тег медиаплейлиста.
        val trimmed = playlist.trimStart()
        val isMediaPlaylist = trimmed.startsWith(PLAYLIST_HEADER) &&
            START_TAG !in playlist && mediaPlaylistTag.containsMatchIn(playlist)
        if (!isMediaPlaylist) return playlist
        // The search starts where `#EXTM3U` begins after any leading whitespace, so the first
        // newline found ends the header line. A header with no newline after it leaves the
        // playlist unchanged.
        val headerEnd = playlist.indexOf('\n', playlist.length - trimmed.length)
        if (headerEnd < 0) return playlist
        // The tag copies the header's line ending, so a CRLF playlist stays CRLF. For example, 10
        // seconds gives `#EXT-X-START:TIME-OFFSET=-10`.
        val newline = if (playlist[headerEnd - 1] == '\r') "\r\n" else "\n"
        val start = "${START_TAG}TIME-OFFSET=-$secondsFromEnd$newline"
        return playlist.substring(0, headerEnd + 1) + start + playlist.substring(headerEnd + 1)
    }

    /**
     * MULTILINE lets `^` match at every line start, so the tag only counts when it begins a line.
     */
    private val mediaPlaylistTag: Regex = Regex("^#EXT(?:INF|-X-TARGETDURATION):", RegexOption.MULTILINE)
}
