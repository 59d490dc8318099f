package org.uaf.app.message;

/**
 * The "message" extra of a UAF intent: the UAF protocol message as a string.
 */
public class UafRequest {
    public String request;
}
