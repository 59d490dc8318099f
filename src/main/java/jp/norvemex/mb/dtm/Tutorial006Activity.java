/*
 * Asks for the phone-state permission when the platform supports runtime permissions and the
 * permission is missing. It marks tutorial step 3 complete either at once, when no request is
 * needed, or when the permission dialog returns, whatever the user chose. Its OK button opens
 * Tutorial007Activity and names Tutorial008Activity as the screen to continue to.
 */
package jp.norvemex.mb.dtm;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;

import jp.norvemex.mb.util.AppLogger;
import jp.norvemex.mb.util.AppUtils;

public class Tutorial006Activity extends DataUsageBaseActivity {
    final int permissionRequestCode = 1;

    private String[] getMissingPhonePermissions() {
        ArrayList<String> missingPermissions = new ArrayList<>();
        if (!AppUtils.hasPermission(this, Manifest.permission.READ_PHONE_STATE))
            missingPermissions.add(Manifest.permission.READ_PHONE_STATE);

        // Returns null instead of an empty array when nothing is missing, so callers test for
        // null. With only READ_PHONE_STATE checked, the array has at most one entry.
        return (missingPermissions.size()>0) ? missingPermissions.toArray(new String[missingPermissions.size()]) : null;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestPhonePermission() {
        String[] permissionsToRequest = getMissingPhonePermissions();
        if (permissionsToRequest!=null)
            this.requestPermissions(permissionsToRequest, permissionRequestCode);
    }

    @Override
    public void onBackPressed() {

        AppLogger.flush();

        if (LayoutModePreference.getLayoutMode(this) == -1) {
            sendBroadcast(new Intent("jp.norvemex.mb.dtm.FINISH"));
        } else {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_tutorial_006);

        AppLogger.flush();
        AppUtils.logAuthState(getApplicationContext());

        findViewById(R.id.okButton).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // Go to tutorial #007 and tell it to continue with tutorial #008.
                        Intent intent = new Intent(getApplicationContext(), Tutorial007Activity.class);
                        // Only the simple class name is sent; Tutorial007Activity prefixes the
                        // package before launching it.
                        intent.putExtra("jp.norvemex.mb.dtm.INTENT_NEXT_ACTIVITY",  Tutorial008Activity.class.getSimpleName());
                        startActivity(intent);
                        overridePendingTransition(R.anim.in_anim, R.anim.out_anim);
                        finish();
                    }
                }
        );

        if (AppUtils.isRuntimePermissionSupported() && getMissingPhonePermissions()!=null) {
            requestPhonePermission();
        }
        else {
            ZoneApplication authSettings = (ZoneApplication) getApplication();
            FidoUtil.setTutorialStep3Completed(getApplicationContext(), true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ZoneApplication authSettings = (ZoneApplication) getApplication();
        // The step is marked complete for any request code and any grant result, so a denial still
        // advances.
        FidoUtil.setTutorialStep3Completed(getApplicationContext(), true);
    }

    @Override
    protected void onStop() {
        super.onStop();

        requestReturnToMain();
    }

}
