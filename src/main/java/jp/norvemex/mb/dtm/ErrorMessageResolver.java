/*
 * Abstract activity that builds every speed-limit screen from one layout. Subclasses get setters
 * for its three text views, two button containers, a non-cancellable progress dialog and an alert
 * helper. The back key goes through a ButtonCallback when one is set. An error code maps to a
 * string resource named after it, or else to a default message that includes the code.
 */
package jp.norvemex.mb.dtm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the speed-limit setting and confirm screens: a header, a message, a detail, option and
 * command buttons, a progress dialog, and the messages for the API's error codes.
 */
public abstract class ErrorMessageResolver extends Activity {
    private TextView headerTitle;
    private TextView message;
    private TextView detail;
    private ProgressDialog progressDialog;
    private ButtonCallback backCallback;

    public static String getMessage(Context context, String errorCode) {
        // getIdentifier returns 0 when no string resource of that name exists. For example, code
        // "999" looks up speed_limit_error_999; if that is absent, the default text is formatted
        // with "999".
        int resId = context.getResources().getIdentifier("speed_limit_error_" + errorCode, "string", context.getPackageName());
        if (resId == 0) {
            return context.getString(R.string.speed_limit_error_default, errorCode);
        }
        return context.getString(resId);
    }

    /**
     * Gives the same result as getMessage; ApiResultCallback calls it by this name.
     */
    public static String getErrorMessage(Context context, String errorCode) {
        return getMessage(context, errorCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views are looked up once here. The setters below need onCreate to have run first, or
        // these fields are still null.
        setContentView(R.layout.activity_speed_limit_setting);
        headerTitle = (TextView) findViewById(R.id.speed_limit_header_title);
        message = (TextView) findViewById(R.id.speed_limit_message);
        detail = (TextView) findViewById(R.id.speed_limit_detail);
        // The dialog cannot be cancelled, so only showProgress(false), as ApiResultCallback calls
        // on each of its paths, closes it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.now_transmitting));
        progressDialog.setCancelable(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        sendScreenView();
    }

    /**
     * Empty hook called on every resume; subclasses may override it.
     */
    protected void sendScreenView() {
    }

    /** A request finished on the confirm screen also closes this one, telling the state screen. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        // Any other result code, including a cancel, leaves this screen open. The request code is
        // not checked.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /** The status of the first customerTrafficList entry, or -1 when the result has none. */
    protected int parseStatus(String result) {
        try {
            // JSONException covers a missing key, an empty list or a status that is not an int.
            // Both caught types give -1, so callers must treat -1 as "no status".
            return new JSONObject(result).getJSONArray("customerTrafficList").getJSONObject(0).getInt("status");
        } catch (JSONException | NullPointerException e) {
            return -1;
        }
    }

    protected Button createButton(Context context) {
        return new Button(context);
    }

    /**
     * Buttons are appended in call order. The cast requires the layout's container to be a
     * LinearLayout.
     */
    protected void addOptionButton(Button button) {
        ((LinearLayout) findViewById(R.id.speed_limit_option_buttons)).addView(button);
    }

    protected void addCommandButton(Button button) {
        ((LinearLayout) findViewById(R.id.speed_limit_command_buttons)).addView(button);
    }

    protected void setHeaderTitle(String title) {
        headerTitle.setText(title);
    }

    protected void setMessage(String text) {
        message.setText(text);
    }

    protected void setDetail(String text) {
        detail.setText(text);
    }

    protected void setTitleConfirmStyle(boolean confirm) {
        // true centres the header; false aligns it to the start edge. The message and detail
        // setters below follow the same rule.
        headerTitle.setGravity(confirm ? Gravity.CENTER : Gravity.START);
    }

    protected void setMessageConfirmStyle(boolean confirm) {
        message.setGravity(confirm ? Gravity.CENTER : Gravity.START);
    }

    protected void setDetailConfirmStyle(boolean confirm) {
        detail.setGravity(confirm ? Gravity.CENTER : Gravity.START);
    }

    protected void setBackCallback(ButtonCallback callback) {
        backCallback = callback;
    }

    @Override
    public void onBackPressed() {
        // With no callback set, the platform's default back handling runs.
        if (backCallback != null) {
            backCallback.onButtonClick();
        } else {
            super.onBackPressed();
        }
    }

    protected void showProgress(boolean show) {
        // The isShowing checks make repeated show or hide calls do nothing extra.
        if (show) {
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        } else if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    protected void showMessageDialog(String title, String text, String negativeLabel, String positiveLabel,
            DialogInterface.OnClickListener negativeListener, DialogInterface.OnClickListener positiveListener) {
        // Because the dialog cannot be cancelled, only a button closes it. A null label leaves
        // that button out; for example, ApiResultCallback passes only a positive OK.
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title).setMessage(text).setCancelable(false);
        if (positiveLabel != null) {
            builder.setPositiveButton(positiveLabel, positiveListener);
        }
        if (negativeLabel != null) {
            builder.setNegativeButton(negativeLabel, negativeListener);
        }
        builder.show();
    }
}
