/*
 * Checked exception carrying a UafError.Error beside its message; callers read the numeric code
 * through getError().getCode().
 */
package com.garletra.uaf.ver0100.types;

public class UafException extends Exception {
    private static final long serialVersionUID = 1L;
    private final UafError.Error mError;

    public UafException(UafError.Error error, String message) {
        super(message);
        mError = error;
    }

    public UafError.Error getError() {
        return mError;
    }
}
