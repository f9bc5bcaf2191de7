/*
 * Turns scanned text into a typed ParsedPayload. parse picks a branch by prefix, then uses fields
 * for the semicolon formats, query for URI query strings and parseVCard for line-based cards. Any
 * missing part becomes an empty string.
 */
package com.ralmelin.qrtools.engine

import android.net.Uri
import com.ralmelin.qrtools.data.model.ParsedPayload

/**
 * Sorts scanned text into a payload type by its prefix (case is ignored); anything else is Text.
 * Structured payloads keep the whole scanned string as raw.
 */
object QRContentParser {

    fun parse(rawText: String): ParsedPayload {
        // Matching uses the trimmed, upper-cased copy, but the branches slice the trimmed
        // original, so values keep their case.
        val text = rawText.trim()
        val upper = text.uppercase()
        return when {
            upper.startsWith("HTTP://") || upper.startsWith("HTTPS://") -> ParsedPayload.Url(text)
            upper.startsWith("WIFI:") -> {
                val f = fields(text.substring(5))
                // H counts as true only when its value is "true" in any case; a missing H means
                // false.
                ParsedPayload.Wifi(f["S"].orEmpty(), f["P"].orEmpty(), f["T"].orEmpty(), f["H"].toBoolean(), rawText)
            }
            upper.startsWith("BEGIN:VCARD") -> parseVCard(text, rawText)
            upper.startsWith("MECARD:") -> {
                val f = fields(text.substring(7))
                ParsedPayload.Contact(f["N"].orEmpty(), f["TEL"].orEmpty(), f["EMAIL"].orEmpty(), f["ORG"].orEmpty(), rawText)
            }
            upper.startsWith("MAILTO:") -> {
                val rest = text.substring(7)
                val query = query(rest.substringAfter('?', ""))
                ParsedPayload.Email(Uri.decode(rest.substringBefore('?')), query["subject"].orEmpty(), query["body"].orEmpty(), rawText)
            }
            upper.startsWith("MATMSG:") -> {
                val f = fields(text.substring(7))
                ParsedPayload.Email(f["TO"].orEmpty(), f["SUB"].orEmpty(), f["BODY"].orEmpty(), rawText)
            }
            upper.startsWith("TEL:") -> ParsedPayload.Phone(text.substring(4))
            // SMSTO:number:message
            upper.startsWith("SMSTO:") -> {
                val rest = text.substring(6)
                // Only the first colon splits, so SMSTO:123:Hi: there gives number 123 and message
                // Hi: there. With no second colon the message is empty.
                ParsedPayload.Sms(rest.substringBefore(':'), rest.substringAfter(':', ""), rawText)
            }
            // sms:number?body=message
            upper.startsWith("SMS:") -> {
                val rest = text.substring(4)
                ParsedPayload.Sms(rest.substringBefore('?'), query(rest.substringAfter('?', ""))["body"].orEmpty(), rawText)
            }
            else -> ParsedPayload.Text(rawText)
        }
    }

    /**
     * Reads `KEY:value;` pairs (WIFI:, MECARD:, MATMSG:), where a backslash escapes the next
     * character. The first value of a key wins.
     */
    private fun fields(body: String): Map<String, String> {
        val map = mutableMapOf<String, String>()
        var key: String? = null
        val value = StringBuilder()
        var i = 0
        while (i < body.length) {
            val c = body[i++]
            when {
                // A backslash adds the next character as it is; a lone backslash at the very end
                // is kept as text.
                c == '\\' && i < body.length -> value.append(body[i++])
                // Only the first colon ends the key; later colons stay in the value, as in S:a:b.
                c == ':' && key == null -> key = value.toString().also { value.clear() }
                c == ';' -> {
                    key?.let { map.putIfAbsent(it.uppercase(), value.toString()) }
                    key = null
                    value.clear()
                }
                else -> value.append(c)
            }
        }
        // Stores a last pair that has no closing semicolon.
        key?.let { map.putIfAbsent(it.uppercase(), value.toString()) }
        return map
    }

    /**
     * Parts without = are dropped and keys are lower-cased, so an empty string gives an empty map.
     */
    private fun query(query: String): Map<String, String> = query.split('&')
        .filter { '=' in it }
        .associate { it.substringBefore('=').lowercase() to Uri.decode(it.substringAfter('=')) }

    private fun parseVCard(text: String, rawText: String): ParsedPayload.Contact {
        val props = mutableMapOf<String, String>()
        for (line in text.lines()) {
            // Parameters after ; are cut from the property name, so TEL;TYPE=CELL:123 is stored
            // under TEL.
            val name = line.substringBefore(':').substringBefore(';').trim().uppercase()
            if (':' in line) {
                // Backslash escapes are undone, with \n or \N becoming a line break.
                val value = Regex("""\\(.)""").replace(line.substringAfter(':').trim()) {
                    if (it.groupValues[1].equals("n", true)) "\n" else it.groupValues[1]
                }
                props.putIfAbsent(name, value)
            }
        }
        // FN is preferred for the name, and N is used only when FN is absent.
        return ParsedPayload.Contact(props["FN"] ?: props["N"].orEmpty(), props["TEL"].orEmpty(), props["EMAIL"].orEmpty(), props["ORG"].orEmpty(), rawText)
    }
}
