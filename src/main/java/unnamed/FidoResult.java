/*
 * Holds the outcome of a FIDO operation in one of three forms: a bare result code, a success
 * carrying a token, or a failed HTTP exchange with status, headers and body and result code -1.
 * toArray flattens it for the caller and adds the token only for registration and authentication.
 */
package unnamed;

import java.util.List;
import java.util.Map;

import jp.norvemex.sbfido.FidoOperationInfo.Operation;

public final class FidoResult {

    public Operation operation = Operation.Nop;

    private int httpStatus = 0;
    private Map<String, List<String>> headers = null;
    private String body = null;

    public int resultCode = -1;
    private String tmpAuthToken = null;

    public FidoResult(Operation operation, int resultCode) {
        this.operation = operation;

        httpStatus = 0;
        headers = null;
        body = null;

        this.resultCode = resultCode;

        this.tmpAuthToken = null;
    }

    /**
     * Always reports success, with result code 0.
     */
    public FidoResult(Operation operation, String authToken) {
        this.operation = operation;

        httpStatus = 0;
        headers = null;
        body = null;

        this.resultCode = 0;

        this.tmpAuthToken = authToken;
    }

    public FidoResult(Operation operation, int status, Map<String, List<String>> headers, String body) {
        this.operation = operation;

        this.httpStatus = status;
        this.headers = headers;
        this.body = body;

        this.resultCode = -1;

        this.tmpAuthToken = null;
    }

    /**
     * Elements are ordered status, headers, body, code, then token. For example, an Auth success
     * with token "t" gives [0, null, null, 0, "t"], while DeReg with code 0 gives [0, null, null,
     * 0].
     */
    public final Object[] toArray() {
        if ((operation == Operation.Reg) || (operation == Operation.Auth)) {
            return new Object[] {httpStatus, headers, body, resultCode, tmpAuthToken};
        } else {
            return new Object[] {httpStatus, headers, body, resultCode};
        }
    }
}
