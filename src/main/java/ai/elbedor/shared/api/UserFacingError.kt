package ai.elbedor.shared.api

/**
 * Маркер: исключение само несёт текст для показа пользователю.
 */
interface UserFacingError
