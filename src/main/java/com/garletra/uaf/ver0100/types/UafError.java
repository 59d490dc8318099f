/*
 * Maps each UAF client error to the numeric code the FIDO UAF Application API gives it; callers
 * read the number through getCode.
 */
package com.garletra.uaf.ver0100.types;

/**
 * UAF client error codes (FIDO UAF Application API, ErrorCode).
 */
public class UafError {
    public enum Error {
        NO_ERROR(0),
        WAIT_USER_ACTION(1),
        INSECURE_TRANSPORT(2),
        USER_CANCELLED(3),
        UNSUPPORTED_VERSION(4),
        NO_SUITABLE_AUTHENTICATOR(5),
        PROTOCOL_ERROR(6),
        UNTRUSTED_FACET_ID(7),
        KEY_DISAPPEARED_PERMANENTLY(9),
        USER_LOCKOUT(16),
        UNKNOWN(255);

        /**
         * Held as a short; every listed code, the largest being 255, fits without loss.
         */
        private final short mCode;

        Error(int code) {
            mCode = (short) code;
        }

        public short getCode() {
            return mCode;
        }
    }
}
