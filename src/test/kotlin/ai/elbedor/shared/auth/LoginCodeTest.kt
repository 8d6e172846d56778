package ai.elbedor.shared.auth

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LoginCodeTest {

    @Test
    fun codeIsEightDigitsShownAsThreeTwoThree() {
        assertEquals("123-4", LoginCode.format("1234"))
        // Non-digits are dropped and only the first eight digits are kept, so 123456789 becomes
        // 123-45-678.
        assertEquals("123-45-678", LoginCode.format("12 34a5-6789"))
        // complete needs at least eight digits and trims any extras, whereas fromQr below rejects
        // nine.
        assertNull(LoginCode.complete("123-45-67"))
        assertEquals("12345678", LoginCode.complete("123-45-6789"))

        // A full code submits, an incomplete one opens the cabinet in the browser, and a busy
        // screen does nothing.
        assertEquals(SignInAction.SUBMIT_CODE, LoginCode.signInAction("123-45-678", isBusy = false))
        assertEquals(SignInAction.OPEN_CABINET, LoginCode.signInAction("123-45-67", isBusy = false))
        assertEquals(SignInAction.NONE, LoginCode.signInAction("123-45-678", isBusy = true))
    }

    @Test
    fun onlyTheLoginLinkOrBareDigitsCarryACode() {
        // Scheme and host match case-insensitively, and dashes in the code are ignored. Another
        // scheme or host, or a seven-digit code, gives null.
        assertEquals("12345678", LoginCode.fromDeepLink("ELBEDOR://Login?code=123-45-678&state=s"))
        assertNull(LoginCode.fromDeepLink("https://login?code=12345678"))
        assertNull(LoginCode.fromDeepLink("elbedor://settings?code=12345678"))
        assertNull(LoginCode.fromDeepLink("elbedor://login?code=1234567"))
        // The state is percent-decoded, and an empty state gives null.
        assertEquals("a b", LoginCode.stateFromDeepLink("elbedor://login?code=12345678&state=a%20b"))
        assertNull(LoginCode.stateFromDeepLink("elbedor://login?code=12345678&state="))

        assertEquals("12345678", LoginCode.fromQr("elbedor://login?code=12345678&state=x"))
        // Surrounding whitespace and separators are allowed, but other text or a ninth digit is
        // not.
        assertEquals("12345678", LoginCode.fromQr(" 123 45-678\n"))
        assertNull(LoginCode.fromQr("code 12345678"))
        assertNull(LoginCode.fromQr("123456789"))
    }
}
