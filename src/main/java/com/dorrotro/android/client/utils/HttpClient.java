/*
 * Builder-style client for a single HTTPS request. Construct it with a URL and method, chain
 * header, cookie, body, redirect and TLS protocol settings, call sendRequest, then read the
 * status, body and response headers from fields set by that call. The connection is cast to
 * HttpsURLConnection, so a non-HTTPS URL fails with ClassCastException. A body is sent only for a
 * non-GET request with a non-empty message, and the response body is read only on status 200.
 */
package com.dorrotro.android.client.utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class HttpClient {
    public enum HttpMethod {
        GET, POST, DELETE
    }

    private Map<String, String> headers;

    private HttpMethod method;

    private boolean followRedirects = true;

    private URL url;

    /**
     * response starts as an empty string, so getResponse returns "" before any request. A null
     * message means no body is sent.
     */
    private String message, response = "";

    private Map<String, List<String>> responseHeaders;

    private SSLSocketFactory sslSocketFactory;

    private static final String TAG = HttpClient.class.getSimpleName();

    private int statusCode;

    public HttpClient(String url, HttpMethod method)
            throws MalformedURLException {
        this.url = new URL(url);
        this.method = method;
    }

    /**
     * The map is created on first use. A repeated name replaces the earlier value, so a later
     * setCookies overwrites an earlier Cookie header.
     */
    public HttpClient addHeader(String name, String value) {
        if (headers == null) {
            headers = new HashMap<String, String>();
        }
        headers.put(name, value);
        return this;
    }

    /**
     * itemNumber is zero-based. Returns null if no response has arrived yet, if the header is
     * absent, or if the index is past the end of its values.
     */
    public String getHeader(String name, int itemNumber) {
        String headerValue = null;

        if (responseHeaders != null) {
            List<String> headerItems = responseHeaders.get(name);

            if (headerItems != null && headerItems.size() > itemNumber) {
                headerValue = headerItems.get(itemNumber);
            }
        }

        return headerValue;
    }

    public List<String> getHeader(String name) {
        List<String> headerItems = null;
        if (responseHeaders != null) {
            headerItems = responseHeaders.get(name);
        }
        return headerItems;
    }


    public String getResponse() {
        return response;
    }

    public int getStatusCode() {
        return statusCode;
    }

    // May throw an IOException
    public HttpClient sendRequest() throws IOException {
        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) url.openConnection();
            if (sslSocketFactory != null) {
                connection.setSSLSocketFactory(sslSocketFactory);
            }
            connection.setDoInput(true);
            // Connecting and reading each time out after 15 seconds.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod(method.name());
            // Redirects are followed only if enabled via setFollowRedirects
            connection.setInstanceFollowRedirects(followRedirects);
            if (headers != null) {
                for (String key : headers.keySet()) {
                    connection.setRequestProperty(key, headers.get(key));
                }
            }

            Logger.d(TAG, "The request headers: "
                    + connection.getRequestMethod() + " "
                    + connection.getURL() + " "
                    + connection.getRequestProperties());

            if (message != null)
                Logger.d(TAG, "The request message: " + message);

            // A GET with a message only logs it. For other methods a non-empty message is written
            // as UTF-8 bytes.
            if (message != null && message.length() > 0
                    && method != HttpMethod.GET) {

                connection.setDoOutput(true);
                DataOutputStream output = new DataOutputStream(
                        connection.getOutputStream());
                output.write(message.getBytes(Charsets.utf8Charset));
                output.flush();
                output.close();

            }

            // getResponseCode sends the request if it has not gone out yet, and blocks until the
            // status line arrives.
            statusCode = connection.getResponseCode();
            responseHeaders = connection.getHeaderFields();

            // Only 200 is treated as success. A 201 or 204, for example, is logged as an error and
            // leaves response set to "".
            if (statusCode == HttpsURLConnection.HTTP_OK) {

                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        connection.getInputStream(), Charsets.utf8Charset));
                StringBuffer buffer = new StringBuffer();
                String inputLine;
                // readLine strips line endings, so a body of "a\nb" becomes "ab".
                while ((inputLine = reader.readLine()) != null) {
                    buffer.append(inputLine);
                }
                reader.close();

                response = buffer.toString();

            } else {
                Logger.e(TAG, "HTTPs request failed with error code: " + statusCode + " : " + url.toString());
                response = "";
            }

            Logger.d(TAG, "The response headers: " + connection.getHeaderFields());

            if (response != null)
                Logger.d(TAG, "The response message: " + response);

            return this;

        } catch (IOException e) {
            throw e;
        } finally {
            // Runs on both success and exception, so the connection is always released.
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * A null array keeps the previous socket factory, or the platform default if none was set.
     */
    public HttpClient setAllowedSSLProtocols(String[] protocols) {
        if (protocols != null) {
            sslSocketFactory = new TlsSocketFactory(protocols);
        }
        return this;
    }

    public HttpClient setCookies(String cookies) {
        return addHeader("Cookie", cookies);
    }

    public HttpClient setFollowRedirects(boolean follow) {
        followRedirects = follow;
        return this;
    }

    public HttpClient setMessage(String message) {
        this.message = message;
        return this;
    }
}
