/*
 * Four distinct int constants, zero to three, one per request kind.
 */
package unnamed;

/**
 * Targets of AppSdkManager.process.
 */
public final class Endpoints {
    public static final int FIDO = 0;
    public static final int DEREGISTER = 1;
    public static final int CHECK_POLICY = 2;
    public static final int RESPONSE_REQUIRED = 3;
}
