/*
 * Checked exception that carries the ResultType given to its constructor.
 */
package unnamed;

import com.dorrotro.android.client.appsdk.ResultType;

final class ResultException extends Exception {
    ResultType resultType = null;

    public ResultException(ResultType resultType) {
        this.resultType = resultType;
    }
}
