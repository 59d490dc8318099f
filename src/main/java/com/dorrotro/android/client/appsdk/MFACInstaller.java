package com.dorrotro.android.client.appsdk;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.dorrotro.android.client.utils.Logger;

public class MFACInstaller {
    private static final String TAG = MFACInstaller.class.getSimpleName();

    private final String strAppPackage = "com.dorrotro.android.framework.service";
    private final String strAppActivityName = "com.garletra.android.framework.ui.MainActivity";
    private final String strAppStubVer = "1.0.0.0";
    private final String strAppLocation = "samsungapps://ProductDetail/com.dorrotro.android.framework.service";

    public static enum ResultType
    {
        GENERAL_FAILURE,
        SAMSUNG_STORE_NOT_INSTALLED,
        ALREADY_INSTALLED,
        SETTINGS,
        STORE,
        SNUB
    }
    /**
     * Outcomes: package absent gives STORE, or SAMSUNG_STORE_NOT_INSTALLED when no activity
     * handles the store URI. A stub in the default enabled state is launched and gives SNUB. A
     * stub in any other enabled state opens settings and gives SETTINGS. Any other version gives
     * ALREADY_INSTALLED. FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start these screens.
     */
    public ResultType installMFAC(Context context){
        ResultType res = ResultType.GENERAL_FAILURE;
        PackageManager pm = context.getPackageManager();

        try {
            PackageInfo pkgInfo = pm.getPackageInfo(strAppPackage, PackageManager.GET_ACTIVITIES);

            if (strAppStubVer.equals(pkgInfo.versionName)){
                if (pm.getApplicationEnabledSetting(strAppPackage) == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT){
                    Intent i = new Intent();
                    i.setClassName(strAppPackage, strAppActivityName);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    try
                    {
                        context.startActivity(i);
                        res = ResultType.SNUB;
                    }
                    catch (ActivityNotFoundException anf)
                    {
                        res = ResultType.GENERAL_FAILURE;
                    }
                }
                else{
                    Intent i = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                    i.setData(Uri.parse("package:"+ strAppPackage));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    // Unlike the other two launches, an ActivityNotFoundException here is not
                    // caught and propagates to the caller.
                    context.startActivity(i);
                    res = ResultType.SETTINGS;
                }
            }
            else{
                res = ResultType.ALREADY_INSTALLED;
            }
        }

        catch (PackageManager.NameNotFoundException nnfe) {
            Intent i = new Intent();
            i.setData(Uri.parse(strAppLocation));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            try
            {
                context.startActivity(i);
                res = ResultType.STORE;
            }
            catch( ActivityNotFoundException anf ) {
                res = ResultType.SAMSUNG_STORE_NOT_INSTALLED;
            }
        }
        return res;
    }


    /**
     * Returns true only when the package exists and its versionName differs from the stub version;
     * a null versionName therefore counts as installed.
     */
    public boolean isInstalledMFAC(Context context) {

        boolean bInstalled = true;
        PackageManager pm = context.getPackageManager();
        try {

            PackageInfo pkgInfo =
                    pm.getPackageInfo(strAppPackage, PackageManager.GET_ACTIVITIES);

            if (strAppStubVer.equals(pkgInfo.versionName)) {
                bInstalled = false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            bInstalled = false;
            Logger.e(TAG, "failed getting package info", e);
        }

        return bInstalled;
    }

}
