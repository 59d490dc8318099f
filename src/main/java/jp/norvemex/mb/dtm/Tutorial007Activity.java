/*
 * Lets the user pick one of two layout modes, stored through LayoutModePreference as 1 or 2. It
 * then continues to the screen named in the launch intent, or to MainActivity when none is named.
 * It may also ask for the phone-state permission, after a login-complete toast when the launch
 * intent asks for one. While that request is open, the inherited startBlocked flag is set. A grant
 * with a stored refresh token triggers a data usage update.
 */
package jp.norvemex.mb.dtm;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;

import jp.norvemex.mb.util.AppLogger;
import jp.norvemex.mb.util.AppUtils;

public class Tutorial007Activity extends DataUsageBaseActivity {

    final int permissionRequestCode = 1;

    private String[] getMissingPhonePermissions() {
        ArrayList<String> missingPermissions = new ArrayList<>();
        if (!AppUtils.hasPermission(this, Manifest.permission.READ_PHONE_STATE))
            missingPermissions.add(Manifest.permission.READ_PHONE_STATE);

        return (missingPermissions.size()>0) ? missingPermissions.toArray(new String[missingPermissions.size()]) : null;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestPhonePermission() {
        String[] permissionsToRequest = getMissingPhonePermissions();
        if (permissionsToRequest!=null) {
            // Set only when a request is actually sent, and cleared first thing in
            // onRequestPermissionsResult, so it covers the open permission dialog.
            startBlocked = true;
            this.requestPermissions(permissionsToRequest, permissionRequestCode);
        }
    }

    /**
     * showToast is passed as EXTRA_REFRESH_INFO. EXTRA_LAYOUT_CHANGED is always true, since both
     * callers store a layout mode just before calling this.
     */
    private void goToMainScreen(boolean showToast) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("jp.norvemex.mb.dtm.MainActivity.EXTRA_REFRESH_INFO", showToast);
        intent.putExtra("jp.norvemex.mb.dtm.MainActivity.EXTRA_LAYOUT_CHANGED", true);
        startActivity(intent);
        overridePendingTransition(R.anim.in_anim, R.anim.out_anim);
        finish();
    }

    @Override
    public void onBackPressed() {

        AppLogger.flush();

        // As in the other tutorial screens, mode -1 means no layout has been picked yet, so Back
        // closes all screens through the FINISH broadcast.
        if (LayoutModePreference.getLayoutMode(this) == -1) {
            sendBroadcast(new Intent("jp.norvemex.mb.dtm.FINISH"));
        } else {
            finish();
        }
    }


    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_tutorial_007);

        AppLogger.flush();
        AppUtils.logAuthState(getApplicationContext());

        boolean showToast;
        // Computed once at creation, before either button stores 1 or 2. It records whether no
        // layout had been chosen when this screen opened, and that value, not the new mode, goes
        // to MainActivity.
        showToast = LayoutModePreference.getLayoutMode(getApplicationContext()) == -1;

        Intent intent = this.getIntent();
        // Only the presence of this extra matters; the toast text shown below comes from
        // R.string.login_complete.
        final String showToastMessage = intent.getStringExtra("jp.norvemex.mb.dtm.INTENT_SHOW_TOAST");
        // Tutorial006 sends a simple name such as "Tutorial008Activity", which becomes
        // "jp.norvemex.mb.dtm.Tutorial008Activity". Names already starting with the package, and
        // null, are kept as they are.
        final String nextActivityName = intent.getStringExtra("jp.norvemex.mb.dtm.INTENT_NEXT_ACTIVITY");

        // Qualify a simple class name with the app package.
        final String nextActivityNameClass = ((nextActivityName != null) && !nextActivityName.startsWith("jp.norvemex.mb.dtm"))
                ? "jp.norvemex.mb.dtm." + nextActivityName
                : nextActivityName;

        findViewById(R.id.pageLayoutButton).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        FidoUtil.saveDialog005Time(Tutorial007Activity.this);
                        LayoutModePreference.setLayoutMode(getApplicationContext(), 1);
                        // When a next screen is named, MainActivity is not started and showToast
                        // goes unused. setClassName resolves the class within this app's package.
                        if(nextActivityNameClass != null){
                            Intent intent = new Intent();
                            intent.setClassName(Tutorial007Activity.this.getPackageName(), nextActivityNameClass);
                            startActivity(intent);
                            overridePendingTransition(R.anim.in_anim, R.anim.out_anim);
                        }
                        else {
                            goToMainScreen(showToast);
                        }
                        // The prepaid login flag is cleared on both paths, before this screen
                        // finishes.
                        AppUtils.setPrepaidLoginFlag(Tutorial007Activity.this,false);
                        finish();
                    }
                }
        );

        // Same flow as the page layout button, but it stores mode 2 instead of 1.
        findViewById(R.id.listLayoutButton).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FidoUtil.saveDialog005Time(Tutorial007Activity.this);
                        LayoutModePreference.setLayoutMode(getApplicationContext(), 2);
                        if(nextActivityNameClass != null){
                            Intent intent = new Intent();
                            intent.setClassName(Tutorial007Activity.this.getPackageName(), nextActivityNameClass);
                            startActivity(intent);
                            overridePendingTransition(R.anim.in_anim, R.anim.out_anim);
                        }
                        else {
                            goToMainScreen(showToast);
                        }
                        AppUtils.setPrepaidLoginFlag(Tutorial007Activity.this,false);
                        finish();
                    }
                }
        );

        /*
            Show the toast if this screen has been shown after login.
         */
        if(showToastMessage!=null) {
            // The missing-permission check runs inside the callback, after the toast, not at the
            // moment it is scheduled.
            FidoUtil.showToastThen(Tutorial007Activity.this, getString(R.string.login_complete), new Runnable() {
                @Override
                public void run() {
                    if (AppUtils.isRuntimePermissionSupported() && getMissingPhonePermissions()!=null) {
                        requestPhonePermission();
                    }
                }
            });
        }
        else if (AppUtils.isRuntimePermissionSupported() && getMissingPhonePermissions()!=null) {
            requestPhonePermission();
        }
    }

    @Override
    protected void onDestroy() {
        AppLogger.flush();

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        AppLogger.flush();

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        startBlocked = false;
        // For request code 1, the first granted READ_PHONE_STATE entry, with a refresh token
        // stored, triggers onDataUsageRequest and ends the loop. A denial, a missing token, or an
        // empty result (as when the dialog is interrupted) does nothing further. Other request
        // codes go to the base class.
        if (requestCode==permissionRequestCode) {
            for (int i=0; i<permissions.length; i++) {
                if (permissions[i].equals(Manifest.permission.READ_PHONE_STATE)
                        && grantResults[i] == PackageManager.PERMISSION_GRANTED
                        && AppUtils.hasRefreshToken(this)) {
                    // Update data usage information.
                    onDataUsageRequest();
                    return;
                }
            }
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onStop() {
        AppLogger.flush();

        super.onStop();

        requestReturnToMain();
    }
}
