package jp.norvemex.mb.dtm;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

/**
 * The send button is enabled only while the feedback text holds something other than blanks.
 */
class FeedbackTextWatcher implements TextWatcher {
    private final Button sendButton;

    FeedbackTextWatcher(Activity activity, Button sendButton) {
        this.sendButton = sendButton;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        sendButton.setEnabled(s.toString().trim().length() > 0);
    }
}
