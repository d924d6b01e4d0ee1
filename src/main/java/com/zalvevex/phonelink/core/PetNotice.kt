package com.zalvevex.phonelink.core

import java.util.Base64
import org.json.JSONException
import org.json.JSONObject

/**
 * Watches for a small, fixed set of things happening in other apps and offers the user the pet.
 *
 * Detection is heuristic by nature. When it misses, the user loses a prompt; when it misfires,
 * they lose their train of thought.
 */
object PetNotice {
    /**
     * Rules are compiled once, in RULES order. That order is precedence, because match returns the
     * first rule that hits.
     */
    private val compiled: List<Pair<PetOfferRule, Regex>> = PetOfferContract.RULES.map { rule ->
        val options = buildSet {
            if (rule.caseInsensitive) add(RegexOption.IGNORE_CASE)
            if (rule.multiline) add(RegexOption.MULTILINE)
        }
        rule to Regex(rule.pattern, options)
    }

    // "Settings keeps stopping" / "Messages has stopped" / "Contacts isn't responding".
    // Not a [PetOfferRule]: it extracts the app label for the copy rather than firing a trigger.
    private val systemDialogSubject =
        Regex("^(.+?)\\s+(keeps stopping|has stopped|isn['’]t responding)\\b", RegexOption.IGNORE_CASE)

    /**
     * @param maxTextChars cap on how much text we consider (newest characters win).
     */
    fun match(text: String, dialog: Boolean, maxTextChars: Int = PetOfferContract.DEFAULT_MAX_TEXT_CHARS): Trigger? {
        // "\r\n" is replaced before lone '\r'. The other order would turn each CRLF into two
        // newlines.
        val hay = text.replace("\r\n", "\n").replace('\r', '\n').let {
            // The newest text wins. For example, 10,000 chars with a cap of 8,000 keeps chars
            // 2,000 to 9,999. A cap of 0 or less disables the limit.
            if (maxTextChars > 0 && it.length > maxTextChars) it.substring(it.length - maxTextChars) else it
        }
        for ((rule, regex) in compiled) {
            if (rule.scope == PetOfferRuleScope.DIALOG && !dialog) continue
            val m = regex.find(hay) ?: continue
            val idx = m.range.first
            // Searching from idx - 1 finds the newline before the match. With no such newline, -1
            // + 1 gives 0, the start of the text.
            val lineStart = if (idx > 0) hay.lastIndexOf('\n', idx - 1) + 1 else 0
            val lineEnd = hay.indexOf('\n', idx).let { if (it < 0) hay.length else it }
            val line = hay.substring(lineStart, lineEnd).trim().take(PetOfferContract.LINE_MAX_CHARS)
            return Trigger(kind = rule.kind, ruleId = rule.id, line = line)
        }
        return null
    }

    /**
     * Pull the readable text out of an accessibility node list.
     *
     * Skips anything secure or editable (a password box, a search bar) so we never feed a
     * screenshot-equivalent into something we could later relay off-device.
     */
    fun textOf(nodes: List<UiNode>, maxTextChars: Int = PetOfferContract.DEFAULT_MAX_TEXT_CHARS): String {
        val parts = StringBuilder()
        for (n in nodes) {
            if (n.windowType != null) continue
            if (n.password || n.editable) continue
            // Text is preferred over contentDesc. A node where both are null or blank adds
            // nothing.
            val t = n.text?.takeIf { it.isNotBlank() } ?: n.contentDesc?.takeIf { it.isNotBlank() } ?: continue
            if (parts.isNotEmpty()) parts.append('\n')
            parts.append(t.trim())
        }
        var s = parts.toString()
        if (maxTextChars > 0 && s.length > maxTextChars) s = s.substring(s.length - maxTextChars)
        return s
    }

    fun isDialogClass(className: String?): Boolean =
        className != null && className in PetOfferContract.DIALOG_ANDROID_CLASS_NAMES

    /**
     * Pull the app out of a "X keeps stopping" line, for softer copy ([copy] with an app name).
     * Null when we can't tell, and the caller falls back to generic wording.
     */
    fun systemDialogApp(line: String): String? {
        // The lazy group takes the shortest label before the first phrase. For example, "Settings
        // keeps stopping" gives "Settings". Labels over 80 chars give null.
        val label = systemDialogSubject.find(line.trim())?.groupValues?.get(1)?.trim().orEmpty()
        return label.takeIf { it.isNotEmpty() && it.length <= 80 }
    }

    /**
     * Fix-It copy, with "This app" when no app name is known.
     */
    fun copy(kind: PetOfferKind, app: String?): String {
        val name = app?.takeIf { it.isNotBlank() } ?: PetOfferContract.APP_FALLBACK
        // getValue throws if the kind has no entry in COPY_BY_KIND.
        return PetOfferContract.COPY_BY_KIND.getValue(kind).replace(PetOfferContract.APP_PLACEHOLDER, name)
    }

    /**
     * The URL a Fix It tap opens.
     *
     * The payload rides in the **fragment**, not a query parameter: a fragment is never sent to
     * the server, so whatever an on-screen error happens to print stays client-side.
     */
    @Throws(JSONException::class)
    fun fixItUrl(
        app: String?,
        appId: String?,
        trigger: Trigger,
        text: String,
        base: String = "https://m.fixit.example/",
    ): String = "$base#pet-offer=${encodePayload(app, appId, trigger, text)}"

    /**
     * Encode the payload. URL-safe, no padding, so the fragment survives being shared as a link.
     *
     * [app] reads with the same fallback [copy] uses ("This app").
     */
    @Throws(JSONException::class)
    fun encodePayload(app: String?, appId: String?, trigger: Trigger, text: String): String {
        // A null appId is written as JSON null, so the key is always present.
        val payload = JSONObject()
            .put("app", app?.takeIf { it.isNotBlank() } ?: PetOfferContract.APP_FALLBACK)
            .put("appId", appId ?: JSONObject.NULL)
            .put("kind", trigger.kind.wire)
            .put("line", trigger.line)
            .put("text", text)
        // The URL-safe alphabet uses '-' and '_' in place of '+' and '/'.
        return Base64.getUrlEncoder().withoutPadding()
            .encodeToString(payload.toString().toByteArray(Charsets.UTF_8))
    }

    /** A heuristic match. [line] is the line of text the rule matched in. */
    data class Trigger(
        val kind: PetOfferKind,
        val ruleId: String,
        val line: String,
    )
}
