/*
 * Base fragment that inflates the shared R.xml.preference layout in onCreate and gives subclasses
 * unchangedText, the summary for settings left at their default.
 */
package jp.norvemex.mb.dtm;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public class BasePreferenceFragment extends PreferenceFragment {
    protected final String unchangedText = "変更しない";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference);
    }
}
