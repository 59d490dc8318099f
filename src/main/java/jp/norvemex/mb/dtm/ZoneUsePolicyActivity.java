/*
 * Shows the use-policy layout under the terms-of-use title, hides its menu button, and hands
 * clicks on its single button to PolicyButtonListener.
 */
package jp.norvemex.mb.dtm;

import android.os.Bundle;
import android.view.View;

public class ZoneUsePolicyActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_use_policy_sp);
		setTitle(getResources().getString(R.string.terms_of_use_agree_title));

		findViewById(R.id.menuButton).setVisibility(View.INVISIBLE);
		findViewById(R.id.button).setOnClickListener(new PolicyButtonListener(this));

	}

}
