/*
 * Shows a transaction to the user and records a result code on the launching intent through
 * ActivityStarter.setResult. onCreate starts TransactionContentTask, whose background step reads
 * the extras and decodes a PNG payload, and whose UI-thread step fills the image or text view,
 * shows the optional change-amount button and registers the activity with ActivityStarter. Confirm
 * gives SUCCESS, change-amount gives UPDATE, and back or leaving the screen gives CANCELED, each
 * then finishing.
 */
package com.dorrotro.android.client.asm.core;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrotro.android.asmsdk.R;
import com.dorrotro.android.client.asm.api.AsmError;
import com.dorrotro.android.client.utils.ActivityStarter;
import com.dorrotro.android.client.utils.Charsets;
import com.dorrotro.android.client.utils.Logger;

public class TransactionActivity extends Activity implements View.OnClickListener {

	private static final String TAG = TransactionActivity.class.getSimpleName();

	/**
	 * TRANSACTION holds the URL-safe Base64 payload, TRANSACTION_TYPE selects image or text, and
	 * the button keys control the optional change-amount view.
	 */
	public static final String TRANSACTION = "TRANSACTION";
	public static final String TRANSACTION_TYPE = "TRANSACTION_TYPE";
	public static final String BUTTON_TEXT = "BUTTON_TEXT";
	public static final String IS_BUTTON_PRESENT = "IS_BUTTON_PRESENT";

	/**
	 * Assigned in doInBackground and read in onPostExecute, so it is only set once the background
	 * step has run.
	 */
	private Intent intent;

	@Override public void onBackPressed() {
		Logger.i(TAG, "BACK button is pressed");
		ActivityStarter.setResult(getIntent(), AsmError.CANCELED.getOstpCode());
		TransactionActivity.this.finish();
	}

	/**
	 * The change-amount view gets this listener only when its button text is non-empty, so UPDATE
	 * is reachable only in that case.
	 */
	@Override public void onClick(View view) {
		if (view.getId() == R.id.tv_change_amount) {
			ActivityStarter.setResult(getIntent(), AsmError.UPDATE.getOstpCode());
			TransactionActivity.this.finish();
		} else if (view.getId() == R.id.id_confirm_btn) {
			ActivityStarter.setResult(getIntent(), AsmError.SUCCESS.getOstpCode());
			TransactionActivity.this.finish();
		}
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Logger.v(TAG, "onCreate");

		setContentView(R.layout.asm_core_conf_transaction);
		TransactionContentTask transactionContentTask = new TransactionContentTask();
		transactionContentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override protected void onPause() {
		Logger.i(TAG, "onPause called");
		super.onPause();

		// The finishing check keeps a pause caused by one of the result paths from overwriting the
		// result already recorded.
		if (!isFinishing()) {
			// If activity is being hidden with HOME or multitasking button
			ActivityStarter.setResult(getIntent(), AsmError.CANCELED.getOstpCode());
			TransactionActivity.this.finish();
		}
	}

	final class TransactionContentTask extends AsyncTask<Void, Void, Void> {
		byte[] imageData = null;

		private String transactionType = null;
		private String transactionData = null;

		private TransactionContentTask() {
		}

		/**
		 * Runs off the UI thread; only the exact type "image/png" is decoded here, while any other
		 * or missing type keeps the Base64 text for onPostExecute.
		 */
		@Override protected final Void doInBackground(Void... params) {
			intent = getIntent();
			transactionType = intent.getStringExtra(TRANSACTION_TYPE);
			if (transactionType != null && transactionType.equals("image/png")) {
				transactionData = intent.getStringExtra(TRANSACTION);
				imageData = Base64.decode(transactionData, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
				if (imageData.length == 0) {
					Logger.e(TAG, "Nothing to display");
				}
			} else {
				transactionData = intent.getStringExtra(TRANSACTION);
			}
			return null;
		}

		@Override protected final void onPostExecute(final Void params) {
			ImageView imageView = (ImageView) findViewById(R.id.transaction_content);
			TextView textView = (TextView) findViewById(R.id.transaction_text);

			// Repeats the type test from doInBackground, so the two must agree; the unused view is
			// made INVISIBLE.
			if (transactionType != null && transactionType.equals("image/png")) {
				imageView.setImageBitmap(BitmapFactory.decodeByteArray(imageData, 0, imageData.length));
				imageView.setVisibility(View.VISIBLE);
				textView.setVisibility(View.INVISIBLE);
			} else {
				// Text payloads are decoded on the UI thread, e.g. "SGk" becomes the bytes 0x48
				// 0x69, shown as "Hi".
				byte[] bytes = Base64.decode(transactionData, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
				transactionData = new String(bytes, Charsets.utf8Charset);
				textView.setText(transactionData);
				textView.setVisibility(View.VISIBLE);
				imageView.setVisibility(View.INVISIBLE);
			}

			TextView changeAmountBtn = (TextView) findViewById(R.id.tv_change_amount);
			boolean isButtonPresent = intent.getBooleanExtra(IS_BUTTON_PRESENT, false);
			changeAmountBtn.setVisibility(isButtonPresent ? View.VISIBLE : View.INVISIBLE);
			if (isButtonPresent) {
				String buttonText = intent.getStringExtra(TransactionActivity.BUTTON_TEXT);
				Logger.d(TAG, "Set \"Change Transaction Amount\" button text: " + buttonText);
				if(buttonText!=null && buttonText.length()>0){
					changeAmountBtn.setText(buttonText);
					changeAmountBtn.setOnClickListener(TransactionActivity.this);
				}
			}

			Button confirmBtn = (Button) findViewById(R.id.id_confirm_btn);
			confirmBtn.setOnClickListener(TransactionActivity.this);

			// If ActivityStarter rejects the activity, it closes without recording a result here.
			if (ActivityStarter.setActivity(TransactionActivity.this, getIntent()) == false) {
				TransactionActivity.this.finish();
			}
			super.onPostExecute(params);
		}
	}
}
