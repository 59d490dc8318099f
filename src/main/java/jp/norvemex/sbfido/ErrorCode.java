/*
 * Integer result codes that the SDK's int methods return and that are wrapped into FidoResult for
 * array-returning operations. SUCCESS is 0, 1 to 16 are client-side and enrollment conditions, and
 * 50 and -1 stand apart from that sequence.
 */
package jp.norvemex.sbfido;

/**
 * エラーコード定義クラス
 *
 */
public class ErrorCode {
    public static final int SUCCESS = 0;
    public static final int UNINITIALIZED = 1;
    public static final int PARAMETER_ERROR = 2;
    public static final int ALREADY_EXECUTED = 3;
    public static final int ALREADY_USER_ENROLLED = 4;
    public static final int AUTHENTICATION_FAILURE = 5;
    public static final int AUTHENTICATION_CANCEL = 6;
    public static final int CONNECTION_ERROR = 7;
    public static final int SERVER_ERROR = 8;
    public static final int CLIENT_ERROR = 9;
    public static final int NOT_LOGGEDIN = 10;
    public static final int OTHER_ERROR = 11;
    public static final int DIFFERENT_USER = 12;
    public static final int NOT_ENROLLED_CLIENT = 13;
    public static final int NOT_ENROLLED_SERVER = 14;
    public static final int PASSWORD_MISMATCH = 15;
    public static final int FACETID_MISMATCHED = 16;

    public static final int SERVER_RESPONSE_ERROR = 50;

    public static final int RP_SERVER_ERROR = -1;
}
