package ai.elbedor.shared.auth

/**
 * Что делает основная кнопка экрана входа: отправить код (`SUBMIT_CODE`), открыть кабинет
 * (`OPEN_CABINET`) или ничего (`NONE`).
 */
enum class SignInAction { SUBMIT_CODE, OPEN_CABINET, NONE }
