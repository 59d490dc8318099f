/*
 * Shows the app's version name, taken from Util.getAppVersionName, in the textVersion view of the
 * version-info layout, under the version-info title.
 */
package jp.norvemex.mb.dtm;

import android.os.Bundle;
import android.widget.TextView;

import jp.norvemex.mb.util.Util;

public class ZonePreferenceVersionInfoActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_version_info);
		setTitle(R.string.version_info_title);

		TextView textVersion = (TextView) findViewById(R.id.textVersion);
		String versionText = Util.getAppVersionName(this);

		textVersion.setText(versionText);
	}
}
