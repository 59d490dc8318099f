/*
 * Shows the license information layout with Up navigation enabled.
 */
package jp.norvemex.mb.dtm;

import android.os.Bundle;

public class LicenseInfoActivity extends DataUsageBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license_info);
        enableHomeUp();
    }
}
