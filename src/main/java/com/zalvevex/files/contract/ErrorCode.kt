/*
 * Converts between the server's error strings and typed constants, so values like ErrorBody's
 * error and code fields can be handled as enum values. Each constant stores its exact wire string,
 * and fromWire scans the constants in declaration order to find the one whose string matches.
 */
package com.zalvevex.files.contract

/**
 * Error code enum; each constant maps to its lowercase snake_case wire string.
 */
enum class ErrorCode(
    /** The exact wire string the server emits. */
    val wire: String,
) {
    /**
     * Wire strings must stay unique, because fromWire returns the first matching constant and a
     * duplicate later in the list could never be parsed.
     */
    UNAUTHORIZED("unauthorized"),
    FORBIDDEN("forbidden"),
    FEATURE_DISABLED("feature_disabled"),
    NOT_FOUND("not_found"),
    ROOT_NOT_FOUND("root_not_found"),
    ALREADY_EXISTS("already_exists"),
    INVALID_NAME("invalid_name"),
    INVALID_REQUEST("invalid_request"),
    REV_MISMATCH("rev_mismatch"),
    PAYLOAD_TOO_LARGE("payload_too_large"),
    QUOTA_EXCEEDED("quota_exceeded"),
    RATE_LIMITED("rate_limited"),
    ASLEEP("asleep"),
    WAKE_CONSENT_REQUIRED("wake_consent_required"),
    WAKE_DENIED("wake_denied"),
    WAKING("waking"),
    OFFLINE("offline"),
    SCOPE_VIOLATION("scope_violation"),
    PROTECTED_ROOT_LOCKED("protected_root_locked"),
    AGENT_PROCESS_DENIED("agent_process_denied"),
    EXECUTE_DENIED("execute_denied"),
    SHARE_EXPIRED("share_expired"),
    SHARE_REVOKED("share_revoked"),
    PASSCODE_REQUIRED("passcode_required"),
    PASSCODE_INVALID("passcode_invalid"),
    GUEST_WAKE_NOT_ALLOWED("guest_wake_not_allowed"),
    UPLOAD_SESSION_NOT_FOUND("upload_session_not_found"),
    UPLOAD_SESSION_EXPIRED("upload_session_expired"),
    CHUNK_MISSING("chunk_missing"),
    CHUNK_HASH_MISMATCH("chunk_hash_mismatch"),
    MANIFEST_INVALID("manifest_invalid"),
    CURSOR_EXPIRED("cursor_expired"),
    REPLICA_UNAVAILABLE("replica_unavailable"),
    INTEGRITY_FAILED("integrity_failed"),
    KEY_UNAVAILABLE("key_unavailable"),
    UNSUPPORTED("unsupported"),
    INTERNAL("internal"),
    ;

    /**
     * fromWire compares strings exactly and case-sensitively, so "Not_Found" or " not_found"
     * yields null rather than NOT_FOUND.
     */
    companion object {
        /** Parse a wire string into the enum, returning null for unknown codes. */
        fun fromWire(wire: String): ErrorCode? = entries.firstOrNull { it.wire == wire }
    }
}
