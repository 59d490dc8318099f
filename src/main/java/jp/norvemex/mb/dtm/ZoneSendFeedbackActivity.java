/*
 * Shows a feedback text field and a send button that starts disabled. FeedbackTextWatcher is given
 * this activity and the button, and SendFeedbackClickListener handles clicks on the button.
 */
package jp.norvemex.mb.dtm;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

public class ZoneSendFeedbackActivity extends BaseActivity {

	final String hwModelKey = "hwModel";
	final String osTypeKey = "osType";
	final String osVersionKey = "osVersion";
	final String appVersionCodeKey = "appVersionCode";
	final String messageKey = "message";

	EditText feedbackText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_feedback);
		setTitle(R.string.send_feedback_title);

		feedbackText = (EditText) findViewById(R.id.textFeedbackMsg);
		Button sendButton = (Button) findViewById(R.id.buttonSendFeedback);
		sendButton.setOnClickListener(new SendFeedbackClickListener(this));
		// Nothing in this class enables the button again; only the text watcher, which holds a
		// reference to it, can change that.
		sendButton.setEnabled(false);

		feedbackText.addTextChangedListener(new FeedbackTextWatcher(this, sendButton));
	}
}
