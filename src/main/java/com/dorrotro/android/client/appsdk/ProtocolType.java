/*
 * Names the two protocols, with a nested checked exception that carries only a message.
 */
package com.dorrotro.android.client.appsdk;

public enum ProtocolType {
    OSTP, UAF;

    public static class Exception extends java.lang.Exception {
        private static final long serialVersionUID = 1L;

        public Exception(String message) {
            super(message);
        }
    }
}
