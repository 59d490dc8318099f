/*
 * Shows the transaction text in an alert dialog and passes the user's answer to the current
 * matcher: accept stores true and cancel stores false in its transactionConfirmed field.
 * Dismissal, however it happens, releases the matcher's semaphore so the waiting
 * confirmTransaction call resumes, and then closes the activity.
 */
package jp.norvemex.asm_stdfp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import jp.norvemex.sbfido.R;

public class DDSASMTransactionActivity extends Activity {
	/**
	 * Holds this instance so the dialog builder inside the Runnable has the activity as its
	 * context.
	 */
	DDSASMTransactionActivity activity = null;

	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.asm_activity);

		this.activity = this;
		Bundle extras = getIntent().getExtras();
		final String transactionText;
		// Missing extras or a missing key give an empty message.
		if (extras != null) {
			transactionText = extras.getString("TransactionText", "");
		}
		else {
			transactionText = "";
		}
		runOnUiThread(new Runnable()
		{
			public void run() {
				new AlertDialog.Builder(DDSASMTransactionActivity.this.activity, android.R.style.Theme_Material_Light_Dialog_Alert)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.sbfido_btn_transaction_dlg_title)
				.setMessage(transactionText)
				.setPositiveButton(R.string.sbfido_btn_transaction_accept, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which) {
						DDSASMMatcher.getDDSASMMatcher().transactionConfirmed = true;
					}
				})
				.setNegativeButton(R.string.sbfido_btn_transaction_cancel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which) {
						DDSASMMatcher.getDDSASMMatcher().transactionConfirmed = false;
					}
				})
				.setOnDismissListener(
						new DialogInterface.OnDismissListener()
						{
							// A button press runs its click listener before the dialog is
							// dismissed, so the answer is stored before this release.
							public void onDismiss(DialogInterface dialog) {
								// Lets the matcher, waiting in confirmTransaction, read the answer.
								DDSASMMatcher.acquireSemaphore.release();
								DDSASMTransactionActivity.this.onBackPressed();
							}
						}
						)
				.show();
			}
		});
	}
}
