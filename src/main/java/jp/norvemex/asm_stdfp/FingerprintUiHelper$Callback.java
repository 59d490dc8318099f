package jp.norvemex.asm_stdfp;

/**
 * Receives final outcomes: onAuthenticated after a match, onError after a reported error.
 */
public interface FingerprintUiHelper$Callback {
    public abstract void onAuthenticated();

    public abstract void onError();
}
