// Stand-in for RootEncoder's audio sources (AudioSource, MicrophoneSource; not served by any
// registry). No microphone under Robolectric: the RTMP client sends synthetic AAC-sized frames at
// the prepared bitrate while the source is not muted.
package com.pedro.encoder.input.sources.audio

abstract class AudioSource {
    @Volatile
    private var muted = false

    fun mute() {
        muted = true
    }

    fun unMute() {
        muted = false
    }

    fun isMuted(): Boolean = muted
}

class MicrophoneSource : AudioSource()
