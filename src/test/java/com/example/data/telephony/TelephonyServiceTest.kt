/*
 * Pins down how TelephonyService.checkNumber classifies numbers, using default SessionSettings and
 * copies with one switch changed. assertResult compares allowed, call type and normalized number
 * together, and labels each failure with the raw input. The cases show that spaces, dots, dashes,
 * slashes and brackets are stripped. A 0033 prefix becomes a national 0 number, while other
 * international prefixes are kept as typed without separators.
 */
package com.example.data.telephony

import com.example.data.model.CallType
import com.example.data.model.SessionSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TelephonyServiceTest {
    private val service = TelephonyService(RuntimeEnvironment.getApplication())
    private val defaults = SessionSettings()

    private fun check(raw: String, settings: SessionSettings = defaults) = service.checkNumber(raw, settings)

    private fun assertResult(raw: String, allowed: Boolean, type: CallType, number: String, settings: SessionSettings = defaults) {
        val r = check(raw, settings)
        assertEquals(raw, allowed, r.allowed)
        assertEquals(raw, type, r.type)
        assertEquals(raw, number, r.normalizedNumber)
    }

    @Test
    fun emptyInputIsRefused() {
        // Input made only of separators normalizes to an empty string and is refused as UNKNOWN.
        assertResult(" .-/() ", false, CallType.UNKNOWN, "")
    }

    @Test
    fun emergencyNumbersAreVoiceAnd114GoesBySms() {
        for (n in listOf("112", "15", "3114")) {
            val r = check(n)
            assertEquals(n, CallType.EMERGENCY_VOICE, r.type)
            assertTrue(n, r.allowed && r.isEmergency && r.isVoiceDirect)
        }
        // 114 is classed as an emergency sent through an SMS relay. It is allowed and counts as an
        // emergency, but isVoiceDirect is false.
        val sms = check("1 1 4")
        assertEquals(CallType.EMERGENCY_RELAY_SMS, sms.type)
        assertEquals("114", sms.normalizedNumber)
        assertTrue(sms.allowed && sms.isEmergency)
        assertFalse(sms.isVoiceDirect)
    }

    @Test
    fun institutionalServicesPassTheShortCodeBlock() {
        // These four-digit 3xxx numbers are allowed as INSTITUTIONAL, even though other short
        // codes such as 3617 are blocked.
        for (n in listOf("3949", "3646", "3230")) assertResult(n, true, CallType.INSTITUTIONAL, n)
    }

    @Test
    fun internationalBlockedUnlessAllowed() {
        assertResult("+44 20 7946 0958", false, CallType.INTERNATIONAL_BLOCKED, "+442079460958")
        assertResult("0044 20 7946 0958", false, CallType.INTERNATIONAL_BLOCKED, "00442079460958")
        val open = defaults.copy(allowInternationalCalls = true)
        assertResult("+44 20 7946 0958", true, CallType.NATIONAL_LANDLINE, "+442079460958", open)
        // Under default settings, 0033 is rewritten to the national form and allowed, unlike 0044.
        assertResult("0033 6 12 34 56 78", true, CallType.NATIONAL_MOBILE, "0612345678")
    }

    @Test
    fun surtaxedAndShortCodesBlockedUnlessSwitchedOff() {
        assertResult("0899 12 34 56", false, CallType.SURTAXED_BLOCKED, "0899123456")
        assertResult("0901 23 45 67", false, CallType.SURTAXED_BLOCKED, "0901234567")
        assertResult("3617", false, CallType.SURTAXED_BLOCKED, "3617")
        val open = defaults.copy(blockSurtaxedNumbers = false)
        assertResult("0899 12 34 56", true, CallType.NATIONAL_LANDLINE, "0899123456", open)
        // With surtax blocking off, 0899 becomes an ordinary landline. 3617 is still refused, now
        // as UNKNOWN rather than SURTAXED_BLOCKED.
        assertResult("3617", false, CallType.UNKNOWN, "3617", open)
    }

    @Test
    fun freephoneLandlineAndMobileAllowed() {
        assertResult("0800 123 456", true, CallType.FREEPHONE_GREEN, "0800123456")
        assertResult("01 23 45 67 89", true, CallType.NATIONAL_LANDLINE, "0123456789")
        assertResult("(09) 87 65 43 21", true, CallType.NATIONAL_LANDLINE, "0987654321")
        assertResult("06.12.34.56.78", true, CallType.NATIONAL_MOBILE, "0612345678")
    }

    @Test
    fun unknownFormatsRefused() {
        // Five digits, embedded letters and fifteen digits all fall outside the recognized
        // formats. The letters are kept in the normalized number.
        assertResult("12345", false, CallType.UNKNOWN, "12345")
        assertResult("06 12 AB 56 78", false, CallType.UNKNOWN, "0612AB5678")
        assertResult("061234567890123", false, CallType.UNKNOWN, "061234567890123")
    }
}
