/*
 * Writes log lines tagged with PREFIX and a request id. nextRequestId issues sequential ids across
 * all threads, while bind and restore hold a per-thread current id and are meant to be paired so
 * that nested work hands back the outer id. Helpers turn keys and text into fingerprints, length
 * summaries and redacted strings before they reach the log. configSummary reads suite and native
 * settings into one line, tolerating failures on the native side. info, warn and failure take the
 * id explicitly and do not consult the thread-bound value.
 */
package com.lanrafen.veritysuite.debug;

import com.mojang.logging.LogUtils;
import com.lanrafen.veritysuite.config.SuiteConfig;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import org.slf4j.Logger;

import varmite.verity.VerityConfig;

/**
 * Subsystem-prefixed, request-correlated diagnostics for Smiley's Verity Suite.
 *
 * <p>Keys are logged only as fingerprints, and text is summarized by length,
 * hash and a short redacted preview.
 */
public final class SuiteDiagnostics {
    public static final String PREFIX = "[Smiley's Verity Suite][Diagnostics]";
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Shared across threads; the first id is SVS-000001, and %06d is a minimum width, so the
     * millionth id is SVS-1000000.
     */
    private static final AtomicLong REQUEST_SEQUENCE = new AtomicLong();
    /**
     * Thread-local, so requests running on different threads never overwrite each other's id.
     */
    private static final ThreadLocal<String> CURRENT_REQUEST = new ThreadLocal<>();

    private SuiteDiagnostics() { }

    public static String nextRequestId() {
        return "SVS-" + String.format(Locale.ROOT, "%06d", REQUEST_SEQUENCE.incrementAndGet());
    }

    /**
     * Returns the prior value for restore, giving the pattern previous = bind(id), then work, then
     * restore(previous) in a finally; a null or blank id clears the slot.
     */
    public static String bind(String requestId) {
        String previous = CURRENT_REQUEST.get();
        if (requestId == null || requestId.isBlank()) {
            CURRENT_REQUEST.remove();
        } else {
            CURRENT_REQUEST.set(requestId);
        }
        return previous;
    }

    /**
     * A blank previous clears the slot instead of storing it, so unwinding on a fresh thread
     * leaves no stale entry.
     */
    public static void restore(String previous) {
        if (previous == null || previous.isBlank()) {
            CURRENT_REQUEST.remove();
        } else {
            CURRENT_REQUEST.set(previous);
        }
    }

    /**
     * Falls back to "ambient", matching id() below.
     */
    public static String currentRequestId() {
        String value = CURRENT_REQUEST.get();
        return value == null || value.isBlank() ? "ambient" : value;
    }

    public static void info(String requestId, String stage, String details) {
        LOGGER.info("{} [{}] stage={} thread={} {}", PREFIX, id(requestId), stage, Thread.currentThread().getName(), details == null ? "" : details);
    }

    public static void warn(String requestId, String stage, String details) {
        LOGGER.warn("{} [{}] stage={} thread={} {}", PREFIX, id(requestId), stage, Thread.currentThread().getName(), details == null ? "" : details);
    }

    /**
     * The message comes from the innermost cause and is redacted; a null error logs root=unknown
     * with no stack trace.
     */
    public static void failure(String requestId, String stage, Throwable error, String details) {
        Throwable root = rootCause(error);
        String message = root == null ? "" : redact(root.getMessage());
        String summary = details == null ? "" : details;
        String line = PREFIX + " [" + id(requestId) + "] stage=" + stage
            + " thread=" + Thread.currentThread().getName()
            + " root=" + (root == null ? "unknown" : root.getClass().getName())
            + " message=" + message + " " + summary;
        if (error == null) {
            LOGGER.error("{}", line);
            return;
        }
        StringWriter stack = new StringWriter();
        // The printed trace includes the cause chain, and redacting it after capture also covers
        // keys inside nested messages.
        error.printStackTrace(new PrintWriter(stack));
        LOGGER.error("{}\n{}", line, redact(stack.toString()));
    }

    /**
     * Native reads go through safeString and safeObject, so a missing or failing setting shows as
     * "" or "<unavailable>" rather than throwing; keyMatch compares the suite key with the trimmed
     * native key and is false whenever the suite key is blank.
     */
    public static String configSummary() {
        String suiteKey = SuiteConfig.brainGeminiApiKey();
        String nativeKey = safeString(() -> VerityConfig.API_KEY.get());
        String provider = safeObject(() -> VerityConfig.AI_PROVIDER.get());
        String nativeModel = safeString(() -> VerityConfig.AI_MODEL.get());
        String nativeEndpoint = safeString(() -> VerityConfig.AI_ENDPOINT.get());
        String nativeThinking = safeObject(() -> VerityConfig.AI_THINK.get());
        return "brainEnabled=" + SuiteConfig.brainEnabled()
            + ", suiteModel=" + SuiteConfig.brainModel()
            + ", suiteThinking=" + SuiteConfig.brainThinkingPreset().apiValue()
            + ", suiteMemory=" + SuiteConfig.brainWindowLength()
            + ", suitePrompt=" + textSummary(SuiteConfig.brainSystemPrompt(), 48)
            + ", suiteKey=" + keyState(suiteKey)
            + ", nativeProvider=" + provider
            + ", nativeModel=" + (nativeModel.isBlank() ? "<blank>" : nativeModel)
            + ", nativeEndpoint=" + (nativeEndpoint.isBlank() ? "<default>" : redact(nativeEndpoint))
            + ", nativeThinking=" + nativeThinking
            + ", nativeKey=" + keyState(nativeKey)
            + ", keyMatch=" + (!suiteKey.isBlank() && suiteKey.equals(nativeKey));
    }

    /**
     * Gives "configured#" plus 12 hex characters, so two log lines can show whether the same key
     * was used without revealing it.
     */
    public static String keyState(String key) {
        if (key == null || key.isBlank()) {
            return "<missing>";
        }
        return "configured#" + fingerprint(key);
    }

    /**
     * Tabs and line breaks become spaces and the preview is trimmed, then cut to maxPreview
     * characters plus an ellipsis, while chars and hash use the raw value; "a\nb" gives chars=3
     * and preview "a b".
     */
    public static String textSummary(String value, int maxPreview) {
        if (value == null) {
            return "null";
        }
        String normalized = value.replace('\n', ' ').replace('\r', ' ').replace('\t', ' ').trim();
        String preview = normalized.length() <= maxPreview ? normalized : normalized.substring(0, maxPreview) + "…";
        return "chars=" + value.length() + ", hash=" + fingerprint(value) + ", preview=\"" + redact(preview) + "\"";
    }

    /**
     * Takes the first 6 SHA-256 bytes as 2 hex digits each, 12 characters in all; if the digest is
     * unavailable it falls back to the hex hashCode, which is not comparable with digest output.
     */
    public static String fingerprint(String value) {
        if (value == null) {
            return "null";
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(12);
            for (int i = 0; i < 6 && i < digest.length; i++) {
                out.append(String.format(Locale.ROOT, "%02x", digest[i] & 0xff));
            }
            return out.toString();
        } catch (Exception ignored) {
            return Integer.toHexString(value.hashCode());
        }
    }

    /**
     * Each pattern keeps its label in group 1 and replaces the value after it, so "?key=abc&x=1"
     * becomes "?key=<redacted>&x=1"; the patterns cover bearer tokens, AIza-prefixed keys, api key
     * assignments, key query parameters, quoted "key" fields and x-goog-api-key headers.
     */
    public static String redact(String value) {
        if (value == null) {
            return "";
        }
        return value
            .replaceAll("(?i)(bearer\\s+)[A-Za-z0-9._~+/=-]+", "$1<redacted>")
            .replaceAll("(?i)(AIza)[A-Za-z0-9_-]{20,}", "$1<redacted>")
            .replaceAll("(?i)(api[-_ ]?key\\s*[:=]\\s*)[^,; ]+", "$1<redacted>")
            .replaceAll("(?i)([?&]key=)[^&\\s]+", "$1<redacted>")
            .replaceAll("(?i)([\\\"']key[\\\"']\\s*:\\s*)[\\\"']?[^,}\\s]+", "$1<redacted>")
            .replaceAll("(?i)(x-goog-api-key\\s*[:=]\\s*)[^,; ]+", "$1<redacted>");
    }

    public static Throwable rootCause(Throwable error) {
        if (error == null) {
            return null;
        }
        Throwable current = error;
        // Stops when there is no further cause or when a throwable names itself as its own cause.
        while (current.getCause() != null && current.getCause() != current) {
            current = current.getCause();
        }
        return current;
    }

    private static String id(String requestId) {
        return requestId == null || requestId.isBlank() ? "ambient" : requestId;
    }

    /**
     * Trims the value and maps both null and a throw to "", so callers can call isBlank without a
     * null check.
     */
    private static String safeString(Supplier<String> supplier) {
        try {
            String value = supplier.get();
            return value == null ? "" : value.trim();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * A null value and a throw both become "<unavailable>", and any other value goes through
     * String.valueOf.
     */
    private static String safeObject(Supplier<Object> supplier) {
        try {
            Object value = supplier.get();
            return value == null ? "<unavailable>" : String.valueOf(value);
        } catch (Throwable ignored) {
            return "<unavailable>";
        }
    }
}
