package ai.elbedor.shared.phonecamera

/** Снимок всего, что UI должен показывать. */
data class PhoneCameraState(
        val deviceCamera: DeviceCamera = DeviceCamera.Unknown,
        val places: List<PhoneCameraPlace> = emptyList(),
        val isLoading: Boolean = false,
        val errorMessage: String? = null,
        val broadcast: BroadcastState = BroadcastState.Idle,
        /** По умолчанию звук включён. */
        val audioEnabled: Boolean = true,
        /** Последний целевой битрейт, или null пока он неизвестен. */
        val bitrateKbps: Long? = null,
        /** Камера текущей сессии эфира, или null. */
        val activeCamera: PhoneCamera? = null,
        /** Номер прогона эфира; различает сессии с одинаковыми данными. */
        internal val broadcastRun: Long = 0,
    ) {
        /**
         * Доступен ли режим: есть места, привязанная камера может вещать,
         * либо эфир активен или завершился ошибкой.
         */
        val isAvailable: Boolean
            get() {
                // A non-Linked camera, or canBroadcast being false or null, counts as false.
                val canBroadcastCam = (deviceCamera as? DeviceCamera.Linked)?.camera?.canBroadcast == true
                // A Failed broadcast keeps the mode available even with no places and no camera able
                // to broadcast.
                return places.isNotEmpty() || canBroadcastCam || broadcast.isActive || broadcast is BroadcastState.Failed
            }

        /** Привязанная камера, если она может вещать, иначе null. */
        val broadcastCamera: PhoneCamera?
            get() = (deviceCamera as? DeviceCamera.Linked)?.camera?.takeIf { it.canBroadcast }
    }
