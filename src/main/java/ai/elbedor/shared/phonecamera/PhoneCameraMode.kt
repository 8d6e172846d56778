package ai.elbedor.shared.phonecamera

import ai.elbedor.shared.api.ApiException

/**
 * Классифицирует ответ `currentPhoneCamera` для устройства.
 * Ошибка бэкенда со статусом 409 означает камеру другого аккаунта;
 * любая другая ошибка пробрасывается.
 */
private suspend fun PhoneCameraApi.deviceCamera(deviceId: String): DeviceCamera {
    val camera = try {
        currentPhoneCamera(deviceId)
    } catch (e: ApiException) {
        // 409 — камера другого аккаунта; любую другую ошибку пробрасываем.
        if (e.status == 409 && e.isBackendError) return DeviceCamera.OtherAccount
        // Any error other than a backend 409 reaches the caller unchanged.
        throw e
    }
    // A null camera means the device has none, giving None rather than Linked.
    return camera?.let(DeviceCamera::Linked) ?: DeviceCamera.None
}

/** Сопоставляет ответ backend с типизированной причиной, или null для неописанных кодов. */
internal fun ApiException.rejection(): BroadcastFailure? =
    // Только для ошибок бэкенда; остальные не классифицируются.
    when {
        // Non-backend errors give null even when their status is 403, 404 or 409.
        !isBackendError -> null
        status == 403 -> BroadcastFailure.FORBIDDEN
        status == 409 -> BroadcastFailure.OTHER_ACCOUNT
        status == 404 -> BroadcastFailure.CAMERA_DELETED
        else -> null
    }
