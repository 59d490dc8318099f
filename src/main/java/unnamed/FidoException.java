/*
 * Unchecked exception that carries either a local error code or a server status code with the
 * response headers and body.
 */
package unnamed;

import java.util.List;
import java.util.Map;

public final class FidoException extends RuntimeException {
    int errorCode = 0;
    int serverCode = 0;
    Map<String, List<String>> headers = null;
    String body = null;

    public FidoException(int errorCode) {
        this.errorCode = errorCode;
        this.serverCode = 0;
        this.headers = null;
        this.body = null;
    }

    public FidoException(int serverCode, Map<String, List<String>> headers, String body) {
        // errorCode -1 marks an exception built from a server response.
        this.errorCode = -1;
        this.serverCode = serverCode;
        this.headers = headers;
        this.body = body;
    }
}
