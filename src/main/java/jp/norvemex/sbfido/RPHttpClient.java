/*
 * Performs a single HTTP request through HttpURLConnection. The caller sets requestBody,
 * contentType and extra headers via addHeader, then calls execute. On status 200, execute returns
 * the body and keeps the response headers for getResponseHeader. Any other status throws
 * FidoException carrying the status, headers and error body, while I/O failures become a
 * FidoException with CONNECTION_ERROR. Debug mode logs the URL, headers and bodies on both sides.
 */
package jp.norvemex.sbfido;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.FidoException;

/**
 * FIDOで扱う HttpClient クラス<br>
 *<br>
 */
public class RPHttpClient {

    private static final String logTag = RPHttpClient.class.getSimpleName();

    /**
     * HTTP Method定義
     */
    public enum HTTPMethod {
        GET, POST, PUT, DELETE
    }

    /**
     * Parsed once in the constructor, which throws MalformedURLException for an unparseable
     * string.
     */
    private URL url;
    private HTTPMethod method;
    /**
     * Sent as the Cookie header only when non-null.
     */
    private String cookie = null;

    private boolean debug = false;

    /**
     * リクエストボディ
     */
    public String requestBody = null;
    /**
     * リクエストContent-Type
     */
    public String contentType = null;

    /**
     * Applied last in execute, so an entry replaces any default header with the same name.
     */
    private Map<String, String> headers = new HashMap<String, String>();

    /**
     * レスポンスヘッダーリスト
     */
    public Map<String, List<String>> responseHeaders = null;

    public RPHttpClient(HTTPMethod aMethod, String aUrl, boolean debug) throws MalformedURLException {
        url = new URL(aUrl);
        method = aMethod;
        this.debug = debug;
    }

    /**
     * 成功時（200）のレスポンスボディを読み込む。<br>
     * @param connection HttpURLConnectionオブジェクト
     * @return レスポンスボディ読み込み結果が格納された文字列
     */
    private String readResponse(HttpURLConnection connection) {
        // Lines are joined without separators, so a body "a\nb" becomes "ab". Non-I/O exceptions
        // are logged and yield null.
        String result = null;
        try {
            StringBuilder sb = new StringBuilder("");
            // HttpURLConnection throws here for error statuses (FileNotFoundException for 404,
            // IOException for others); those fall back to the error stream.
            InputStream inputStream = connection.getInputStream();
            try {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
            } finally {
                closeInputStream(inputStream);
            }
            result = sb.toString();
        } catch (IOException e) {
            // An error status gives the error stream's body here, so the FidoException thrown by
            // execute carries the server's error text.
            result = readErrorResponse(connection);
        } catch (Exception e) {
            if (debug)
                Log.e(logTag, "Exception", e);
        }
        return result;
    }

    /**
     * レスポンス用InputStreamを閉じる。
     * @param body Streamオブジェクト
     */
    private void closeInputStream(InputStream body) {
        // Tolerates null and swallows close failures, so the finally blocks never replace the read
        // result with an exception.
        if (body != null) {
            try {
                body.close();
            } catch (IOException e) {
                if (debug)
                    Log.e(logTag, "Exception", e);
            }
        }
    }

    /**
     * リクエスト用OutputStreamを閉じる。
     * @param body OutputStreamオブジェクト
     */
    private void closeOutputStream(OutputStream body) {
        if (body != null) {
            try {
                body.close();
            } catch (IOException e) {
                if (debug)
                    Log.e(logTag, "Exception", e);
            }
        }
    }

    /**
     * 失敗（200以外）のレスポンスボディを読み込む。<br>
     * @param connection HttpURLConnectionオブジェクト
     * @return レスポンスボディ読み込み結果が格納された文字列
     */
    private String readErrorResponse(HttpURLConnection connection) {
        // A null connection is logged and gives null, and any failure while reading also gives
        // null.
        String result = null;
        try {
            if (connection != null) {
                StringBuilder sb = new StringBuilder("");
                // This can be null when there is no error body; the reader construction then
                // throws and the catch returns null.
                InputStream inputStream = connection.getErrorStream();
                try {
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                } finally {
                    closeInputStream(inputStream);
                }
                result = sb.toString();
            } else {
                if (debug)
                    Log.e(logTag, "Connection is invalid.");
            }
        } catch (Exception e) {
            if (debug)
                Log.e(logTag, "Exception", e);
        }
        return result;
    }

    /**
     * 引数のHttpURLConnectionオブジェクトからレスポンスヘッダリストを構成する。<br>
     * @return レスポンスヘッダーリストを格納する文字列
     * @param connection HttpURLConnectionオブジェクト
     */
    private static String formatResponseHeaders(HttpURLConnection connection) {
        StringBuilder sb = new StringBuilder();

        // HttpURLConnection lists the status line under a null key, so it is printed without a
        // name. A header with values a and b prints as "Name: a,b".
        Map<String, List<String>> headers = connection.getHeaderFields();
        for (String key : headers.keySet()) {
            if (key != null) {
                sb.append(key).append(": ");
            }
            int count = 0;
            for (String value : headers.get(key)) {
                if (count > 0) {
                    sb.append(",");
                }
                sb.append(value);
                count++;
            }
            sb.append("\r\n");
        }

        return sb.toString();
    }

    /**
     * 引数のHttpURLConnectionオブジェクトからリクエストヘッダリストを構成する。<br>
     * @return リクエストヘッダーリストを格納する文字列
     * @param connection HttpURLConnectionオブジェクト
     */
    private static String formatRequestHeaders(HttpURLConnection connection) {
        StringBuilder sb = new StringBuilder();

        // This must run before the connection is opened, which is why execute logs request headers
        // before writing the body or connecting.
        Map<String, List<String>> headers = connection.getRequestProperties();
        for (String key : headers.keySet()) {
            if (key != null) {
                sb.append(key).append(": ");
            }
            int count = 0;
            for (String value : headers.get(key)) {
                if (count > 0) {
                    sb.append(",");
                }
                sb.append(value);
                count++;
            }
            sb.append("\r\n");
        }

        return sb.toString();
    }

    /**
     * HTTP通信を行う。
     * @return レスポンス結果を格納した文字列
     */
    public final String execute() {
        HttpURLConnection connection = null;
        responseHeaders = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            // 送信ボディが存在する場合のみ設定
            if (requestBody != null) {
                // Output must be enabled before getOutputStream; it stays off for bodiless
                // requests.
                connection.setDoOutput(true);
            }
            // Connect and read each time out after 30000 ms (30 seconds).
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            // The enum name is the HTTP verb, for example POST becomes "POST".
            connection.setRequestMethod(method.name());

            if (contentType != null) {
                connection.setRequestProperty("Content-Type", contentType);
            }
            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestProperty("Accept-Language", "ja-jp");
            if (cookie != null) {
                connection.setRequestProperty("Cookie", cookie);
            }

            for (Map.Entry<String, String> entry : headers.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }

            if (debug) {
                Log.i(logTag, "Request URL : " + url);
                Log.i(logTag, "Request Header : \r\n" + formatRequestHeaders(connection));
                Log.i(logTag, "Request Body : \r\n" + requestBody);
            }
            // 送信ボディが存在する場合のみ書き込み
            if (requestBody != null) {
                // Opening the output stream connects and sends the headers; that is why connect is
                // called only in the else branch.
                OutputStream body = connection.getOutputStream();
                try {
                    body.write(requestBody.getBytes(StandardCharsets.UTF_8));
                    body.flush();
                } finally {
                    closeOutputStream(body);
                }
            } else {
                connection.connect();
            }
            // Read before the body so the status is known even when readResponse falls back to the
            // error stream.
            int responseCode = connection.getResponseCode();
            String responseBody = readResponse(connection);
            if (debug) {
                Log.i(logTag, "Response Header : \r\n"
                        + formatResponseHeaders(connection));
                Log.i(logTag, "Response Body : \r\n" + responseBody);
            }
            // Only 200 counts as success; 201 or 204, for example, also throw.
            if (HttpURLConnection.HTTP_OK == responseCode) {
                responseHeaders = connection.getHeaderFields();
                connection.disconnect();
            } else {
                // FidoException is unchecked and not an IOException, so it reaches the generic
                // catch, which disconnects and rethrows it unchanged.
                throw new FidoException(responseCode, connection.getHeaderFields(), responseBody);
            }
            return responseBody;
        } catch (IOException e) {
            if (debug)
                Log.e(logTag, "Exception", e);
            if (connection != null) {
                connection.disconnect();
            }
            // Network-level failures all collapse into CONNECTION_ERROR (7), and the cause is only
            // logged.
            throw new FidoException(ErrorCode.CONNECTION_ERROR);
        } catch (Exception e) {
            if (debug)
                Log.e(logTag, "Exception", e);
            if (connection != null) {
                connection.disconnect();
            }
            throw e;
        }
    }

    /**
     * レスポンスヘッダのヘッダ名からヘッダの値を取得する。
     * 存在しない場合、nullを返す
     * @param headerName ヘッダ名
     */
    public final String getResponseHeader(String headerName) {
        // Returns the first value of a header found in the last 200 response; before that, or
        // after a failed execute, it returns null.
        if (responseHeaders != null) {
            if (responseHeaders.containsKey(headerName))
                return responseHeaders.get(headerName).get(0);
        }
        return null;
    }

    /**
     * リクエストヘッダへヘッダを追加する。
     * @param key ヘッダー名
     * @param value ヘッダー値
     * @return 自クラスのインスタンス
     */
    public final RPHttpClient addHeader(String key, String value) {
        // A repeated key overwrites the earlier value, and returning this allows calls to be
        // chained.
        headers.put(key, value);
        return this;
    }

}
