/*
 * Builds a SanitizedMobileFailure of error code, error class and message from explicit values or a
 * throwable's cause chain. Each field is then run through clean, which redacts likely secrets,
 * collapses whitespace and caps length. Explicit non-null arguments win over anything derived.
 * Otherwise an API exception found in the chain supplies the code and message first, then the last
 * throwable taken from the chain.
 */
package org.amnezia.awg.svyazora;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.sequences.SequencesKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import org.amnezia.awg.ItemMapping;

public abstract class MobileDiagnosticSanitizer {
    public static final Regex CONTROL_CHARACTERS = new Regex("[\\p{Cc}\\p{Cf}]");
    public static final Regex WHITESPACE = new Regex("\\s+");
    public static final Regex URL_SECRET_PARTS = new Regex("(?i)(https?://[^\\s?#]+)[?#][^\\s]+");
    public static final Regex AUTHORIZATION = new Regex("(?i)(authorization\\s*[:=]\\s*(?:bearer|basic)\\s+)[^\\s,;]+");
    /**
     * Group 1 is the bare key name without quotes. The whole key, separator and value become
     * key=[REDACTED], so "password": "x" turns into password=[REDACTED].
     */
    public static final Regex NAMED_SECRET = new Regex("(?i)[\"']?\\b(access[_-]?token|refresh[_-]?token|authorization|private[_-]?key|preshared[_-]?key|secret|password|nonce|signature)\\b[\"']?\\s*[:=]\\s*[\"']?[^\"'\\s,;}]+[\"']?");
    public static final Regex JWT = new Regex("\\beyJ[A-Za-z0-9_-]{8,}\\.[A-Za-z0-9_-]{8,}\\.[A-Za-z0-9_-]{8,}\\b");
    public static final Regex LONG_HEX = new Regex("(?i)\\b[0-9a-f]{32,}\\b");
    public static final Regex LONG_OPAQUE = new Regex("\\b[A-Za-z0-9_+/=-]{40,}\\b");

    public static SanitizedMobileFailure sanitize(MobileErrorCode mobileErrorCode, Throwable throwable, String errorCode, String errorClass, String message) {
        // The chain is built lazily by applying nextCause from throwable and is cut at 8 entries.
        // A null throwable gives an empty chain.
        ItemMapping nextCause = new ItemMapping(4);
        List causeChain = SequencesKt.toList(SequencesKt.take(throwable == null ? SequencesKt.emptySequence()
                : SequencesKt.generateSequence(throwable, nextCause), 8));
        ArrayList apiExceptions = new ArrayList<>();
        for (Object item : causeChain) {
            if (item instanceof MobileApiException) {
                apiExceptions.add(item);
            }
        }
        // The first MobileApiException in chain order is used; any later ones are ignored.
        MobileApiException apiException = (MobileApiException) CollectionsKt.firstOrNull(apiExceptions);
        // The last entry taken, which may be the 8th rather than the deepest cause when the chain
        // is longer.
        Throwable rootCause = (Throwable) (causeChain.isEmpty() ? null : causeChain.get(causeChain.size() - 1));
        String errorCodeValue = errorCode;
        // A blank API code counts as absent. The fallback order is API code, then the root's
        // simple class name, then mobileErrorCode's name.
        if (errorCode == null) {
            errorCodeValue = apiException != null ? apiException.getApiCode() : null;
            if (errorCodeValue == null || StringsKt.isBlank(errorCodeValue)) {
                errorCodeValue = null;
            }
            if (errorCodeValue == null) {
                errorCodeValue = rootCause != null ? rootCause.getClass().getSimpleName() : null;
                if (errorCodeValue == null) {
                    errorCodeValue = mobileErrorCode != null ? mobileErrorCode.name() : null;
                }
            }
        }
        String cleanErrorCode = clean(errorCodeValue, 240);
        String errorClassName = errorClass;
        // Falls back to the root's fully qualified class name, then the throwable's; with no
        // throwable this stays null.
        if (errorClass == null) {
            errorClassName = rootCause != null ? rootCause.getClass().getName() : null;
            if (errorClassName == null) {
                errorClassName = throwable != null ? throwable.getClass().getName() : null;
            }
        }
        String cleanErrorClass = clean(errorClassName, 160);
        String responseMessage = message;
        // Same fallback order as the code: a non-blank API response message, then the root's
        // message, then the top throwable's message.
        if (message == null) {
            responseMessage = apiException != null ? apiException.getResponseMessage() : null;
            if (responseMessage == null || StringsKt.isBlank(responseMessage)) {
                responseMessage = null;
            }
            if (responseMessage == null) {
                responseMessage = rootCause != null ? rootCause.getMessage() : null;
                if (responseMessage == null) {
                    responseMessage = throwable != null ? throwable.getMessage() : null;
                }
            }
        }
        return new SanitizedMobileFailure(cleanErrorCode, cleanErrorClass, clean(responseMessage, 500));
    }

    /**
     * Returns null for null, blank, or text that is empty after cleanup. Otherwise it returns at
     * most maxLength characters.
     */
    public static String clean(String text, int maxLength) {
        if (text == null || StringsKt.isBlank(text)) {
            return null;
        }
        // Control and format characters become spaces first, so the later patterns and the
        // whitespace collapse see ordinary separators.
        String redacted = CONTROL_CHARACTERS.replace(text, " ");
        redacted = URL_SECRET_PARTS.replace(redacted, "$1[REDACTED]");
        // Runs before NAMED_SECRET, which also matches the word authorization, so the token after
        // Bearer or Basic is replaced while the scheme word stays readable.
        redacted = AUTHORIZATION.replace(redacted, "$1[REDACTED]");
        redacted = NAMED_SECRET.replace(redacted, "$1=[REDACTED]");
        redacted = JWT.replace(redacted, "[REDACTED]");
        redacted = LONG_HEX.replace(redacted, "[REDACTED]");
        redacted = LONG_OPAQUE.replace(redacted, "[REDACTED]");
        String cleaned = StringsKt.trim(WHITESPACE.replace(redacted, " ")).toString();
        if (cleaned.length() == 0) {
            return null;
        }
        // Truncates after redaction, so a cut can never expose part of a secret that the patterns
        // would have matched whole.
        return maxLength < cleaned.length() ? StringsKt.take(cleaned, maxLength) : cleaned;
    }
}
