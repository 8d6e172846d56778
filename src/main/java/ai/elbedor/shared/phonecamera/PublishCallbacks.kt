/*
 * Callbacks a publisher invokes when its stream goes live and when it reports a bitrate.
 */
package ai.elbedor.shared.phonecamera

/** Колбэки публикации потока. */
interface PublishCallbacks {
        fun onLive()

        fun onBitrate(bitsPerSecond: Long)
    }
