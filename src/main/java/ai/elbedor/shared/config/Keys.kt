/*
 * String keys naming each persisted config entry in the settings store.
 */
package ai.elbedor.shared.config

object Keys {
    const val ENVIRONMENT = "config.environment"
    const val API_BASE_URL = "config.apiBaseURL"
    const val WEB_URL = "config.webURL"
    const val HLS_HOST = "config.hlsHost"
    /**
     * Its value is stored as decimal seconds text.
     */
    const val REQUEST_TIMEOUT = "config.requestTimeout"
}
