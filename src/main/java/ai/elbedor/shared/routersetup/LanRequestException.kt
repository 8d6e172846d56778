package ai.elbedor.shared.routersetup

/**
 * Запрос к LAN-роутеру не удался. Несёт [Reason] и исходную причину.
 */
public class LanRequestException(
    public val reason: Reason,
    cause: Throwable? = null,
) : Exception(reason.text, cause) {

    /** Почему LAN-запрос не удался. [text] — сообщение исключения. */
    public enum class Reason(internal val text: String) {
        /**
         * Each text becomes the exception message through the constructor, so editing it changes
         * what callers display.
         */
        TIMEOUT("превышено время ожидания ответа"),
        CONNECT("соединение не установлено"),
        UNKNOWN_HOST("имя не найдено в локальной сети"),
        TLS("ошибка защищённого соединения"),
        NO_NETWORK("нет подключения к локальной сети"),
        NOT_LOCAL("адрес вне локальной сети"),
        TOO_LARGE("ответ слишком большой"),
        OTHER("соединение прервалось"),
    }
}
