/*
 * Names whether biometric authentication can be used here, or why not.
 */
package jp.norvemex.mb.auth;

/**
 * 生体認証の可否
 *
 */
public enum AuthStatus {
    CAPABLE,
    BIOMETRIC_AUTH_NOT_SUPPORTED,
    SB_FIDO_APP_NOT_FOUND,
}
