package jp.norvemex.mb.auth;

/**
 * My SoftBank SSO exception.
 *
 */
public class SsoException extends RuntimeException {

    /**
     * Stays null unless the two-argument constructor is used.
     */
    private String detail = null;

    /**
     * Constructs an instance using super class's constructor
     *
     * @param error Error code
     */
    public SsoException(String error) {
        // The error code becomes the exception message, so getMessage() returns the code rather
        // than display text.
        super(error);
    }

    /**
     * Constructs an instance using super class's constructor
     *
     * @param error Error code
     * @param message Error message (error_decription)
     */
    public SsoException(String error, String message) {
        super(error);
        this.detail = message;
    }

    /**
     * Gets error message by error code.
     *
     * @param error Error code
     * @return Error message for user
     */
    public static String getErrorMessage(String error, String detail) {
        String errorMessage = "エラーが発生しました。しばらく待ってからもう一度認証してください。";
        if ("invalid_grant".equals(error)) {
            errorMessage = "有効期限が切れました。再認証してください。";
        }
        else if ("access_denied".equals(error)) {
            errorMessage = "アクセスが許可されていません。もう一度認証してください。";
        }
        else if ("temporarily_unavailable".equals(error)) {
            errorMessage = "現在サーバーが大変混み合っています。しばらく待ってからもう一度お試しください。";
        }
        else if ("SIM_STATE_CHANGED".equals(error)) {
            errorMessage = "SIMが交換されました。もう一度認証してください。";
        }
        else if ("sbid_invalid_user".equals(error)) {
            errorMessage = "契約状況を確認して下さい。\n\n" + detail;
        }
        else if ("BIOMETRIC_AUTH_NOT_SUPPORTED".equals(error)) {
            errorMessage = "このデバイスは生体認証に対応していません。";
        }
        else if ("SB_FIDO_APP_NOT_FOUND".equals(error)) {
            errorMessage = "SoftBankのFIDOアプリがインストールされていません。";
        }
        return errorMessage;
    }

    /**
     * Gets error message (error_description).
     *
     * @return Error message (error_decription)
     */
    public String getDetail() {
        return this.detail;
    }
}
