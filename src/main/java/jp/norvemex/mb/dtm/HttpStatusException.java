/*
 * An IOException that carries the request URL, the HTTP status code and the response headers, so
 * callers can branch on getStatusCode.
 */
package jp.norvemex.mb.dtm;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class HttpStatusException extends IOException {

    private String url;
    private int statusCode;
    private Map<String, List<String>> headers;

    public HttpStatusException(String url, int statusCode, Map<String, List<String>> headers) {
        super();

        this.url = url;
        this.statusCode = statusCode;
        this.headers = headers;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Produces e.g. "URL: <url>: HTTP 404"; no message is passed to super, so this is where the
     * URL and code appear.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("URL: ").append(url).append(": ");
        sb.append("HTTP ").append(String.valueOf(statusCode));

        return sb.toString();
    }
}
