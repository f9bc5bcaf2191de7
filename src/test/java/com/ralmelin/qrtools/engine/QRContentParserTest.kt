/*
 * Checks that QRContentParser recognises each payload form and that the strings QREncoder builds
 * parse back to the same fields, including characters the formats must escape. Each expected
 * Contact, Email, Sms and Wifi value carries the raw input as its last field, while Url, Phone and
 * Text carry only their content.
 */
package com.ralmelin.qrtools.engine

import com.ralmelin.qrtools.data.model.ParsedPayload
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QRContentParserTest {

    @Test
    fun parsesEachPrefix() {
        // The scheme is matched without regard to case, and the URL is kept exactly as given.
        assertEquals(ParsedPayload.Url("HTTPS://Example.com/a"), QRContentParser.parse("HTTPS://Example.com/a"))
        assertEquals(ParsedPayload.Phone("+15550100"), QRContentParser.parse("tel:+15550100"))
        // Without a scheme, a www address is plain text and not a URL.
        assertEquals(ParsedPayload.Text("www.example.com"), QRContentParser.parse("www.example.com"))
        val mecard = "MECARD:N:Ada Lovelace;TEL:123;EMAIL:ada@example.com;;"
        assertEquals(ParsedPayload.Contact("Ada Lovelace", "123", "ada@example.com", "", mecard), QRContentParser.parse(mecard))
        // In Kotlin source "\\;" is a backslash followed by a semicolon. This escaped semicolon
        // must appear unescaped in the body instead of ending the field.
        val matmsg = "MATMSG:TO:bob@example.com;SUB:Hi;BODY:See you\\; soon;;"
        assertEquals(ParsedPayload.Email("bob@example.com", "Hi", "See you; soon", matmsg), QRContentParser.parse(matmsg))
        // The body is percent-decoded, so %20 becomes a space.
        val sms = "sms:555?body=Call%20me"
        assertEquals(ParsedPayload.Sms("555", "Call me", sms), QRContentParser.parse(sms))
        // A TEL line with a TYPE parameter still yields the phone, and fields the card lacks come
        // back as empty strings.
        val vcard = "BEGIN:VCARD\nVERSION:3.0\nFN:Ada Lovelace\nTEL;TYPE=CELL:42\nEND:VCARD"
        assertEquals(ParsedPayload.Contact("Ada Lovelace", "42", "", "", vcard), QRContentParser.parse(vcard))
    }

    @Test
    fun builtStringsParseBackToTheirFields() {
        // The SSID and password contain ; : \ , and ", so the builder's escaping and the parser's
        // unescaping must match exactly.
        val wifi = QREncoder.buildWifiString("Cafe;Guest:1", "p\\a,s\"s", "WPA", true)
        assertEquals(ParsedPayload.Wifi("Cafe;Guest:1", "p\\a,s\"s", "WPA", true, wifi), QRContentParser.parse(wifi))
        val vcard = QREncoder.buildVCardString("Doe, Jane", "+1 555", "jane@example.com", "Acme; Labs")
        assertEquals(ParsedPayload.Contact("Doe, Jane", "+1 555", "jane@example.com", "Acme; Labs", vcard), QRContentParser.parse(vcard))
        val mailto = QREncoder.buildMailtoString("a@example.com", "Q&A = fun?", "Line 1\nLine 2")
        assertEquals(ParsedPayload.Email("a@example.com", "Q&A = fun?", "Line 1\nLine 2", mailto), QRContentParser.parse(mailto))
        val sms = QREncoder.buildSmsString("555", "At 5: ok?")
        assertEquals(ParsedPayload.Sms("555", "At 5: ok?", sms), QRContentParser.parse(sms))
    }
}
