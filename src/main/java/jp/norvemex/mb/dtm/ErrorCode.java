/*
 * Maps numeric result codes to readable constant names for logs and messages; a code without its
 * own case becomes SERVER_ERROR_n from 101 upward and UNKNOWN (n) below that.
 */
package jp.norvemex.mb.dtm;

class ErrorCode {
    /**
     * Gaps such as 8, 10, 12, 15 and 17 to 49 have no case, so getName(8) returns "UNKNOWN (8)";
     * negatives other than -1 do the same, e.g. "UNKNOWN (-3)".
     */
    static String getName(int errorCode) {
        String name;

        switch(errorCode) {
            case -1:
                name = "RP_SERVER_ERROR";
                break;
            case 0:
                name = "SUCCESS";
                break;
            case 1:
                name = "UNINITIALIZED";
                break;
            case 2:
                name = "PARAMETER_ERROR";
                break;
            case 3:
                name = "ALREADY_EXECUTED";
                break;
            case 4:
                name = "ALREADY_USER_ENROLLED";
                break;
            case 5:
                name = "AUTHENTICATION_FAILURE";
                break;
            case 6:
                name = "AUTHENTICATION_CANCEL";
                break;
            case 7:
                name = "CONNECTION_ERROR";
                break;
            case 9:
                name = "CLIENT_ERROR";
                break;
            case 11:
                name = "OTHER_ERROR";
                break;
            case 13:
                name = "NOT_ENROLLED_CLIENT";
                break;
            case 14:
                name = "NOT_ENROLLED_SERVER";
                break;
            case 16:
                name = "FACET_ID_MISMATCHED";
                break;
            case 50:
                name = "SERVER_RESPONSE_ERROR";
                break;
            default:
                // A code of 101 or more keeps its number, so getName(120) returns
                // "SERVER_ERROR_120"; 51 to 100 fall to the UNKNOWN branch.
                if (errorCode >= 101) {
                    name = "SERVER_ERROR_" + String.valueOf(errorCode);
                } else {
                    name = "UNKNOWN (" + String.valueOf(errorCode) + ")";
                }
                break;
        }

        return name;
    }
}
