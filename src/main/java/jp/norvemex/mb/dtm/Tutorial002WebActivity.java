/*
 * Shows a tutorial screen whose OK button routes the user by a stored terms-of-use flag. Until the
 * flag is true, the button opens the terms-of-use agreement screen and tells it which screen to
 * return to. Once the flag is true, it opens the next tutorial screen. Either way this screen
 * finishes after launching the next one.
 */
package jp.norvemex.mb.dtm;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import jp.norvemex.mb.util.AppLogger;
import jp.norvemex.mb.util.AppUtils;

public class Tutorial002WebActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_tutorial);

        AppLogger.flush();
        AppUtils.logAuthState(getApplicationContext());

        findViewById(R.id.okButton).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent;

                        SharedPreferences prefs = getSharedPreferences("pref", MODE_PRIVATE);
                        // A missing key reads as false, so a fresh install goes to the agreement
                        // screen first.
                        boolean agreeFlag = prefs.getBoolean("terms_of_use_agreed_flag-4", false);
                        if (!agreeFlag) {
                            // Navigate to the terms of use page.
                            intent = new Intent(getApplicationContext(), TermsOfUseAgreementActivity.class);
                            intent.putExtra("jp.norvemex.mb.dtm.return_activity", 2);
                        } else {
                            intent = new Intent(getApplicationContext(), Tutorial002Activity.class);
                        }
                        startActivity(intent);
                        overridePendingTransition(R.anim.in_anim, R.anim.out_anim);
                        // Finishing removes this screen from the back stack, so Back from the next
                        // screen does not come here.
                        finish();
                    }
                }
        );
    }
}
