/*
 * Lets the user pick one SDK client from a list of package names passed in the CLIENTS_LIST extra,
 * showing each one by its app label. It reports the chosen package through
 * ActivityStarter.setResult when the activity stops. Packages the PackageManager cannot find are
 * dropped from the package list, which keeps it index-aligned with the label list the ListView
 * shows. A tap records the package at the tapped position and finishes. If nothing was tapped, the
 * first remaining package is reported, or null when none remain.
 */
package com.dorrotro.android.client.appsdk.common;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dorrotro.android.client.appsdk.R;
import com.dorrotro.android.client.utils.ActivityStarter;
import com.dorrotro.android.client.utils.Logger;

import java.util.ArrayList;

/**
 * Displays list of AppSDKs to pick between several AppSDKs. Return the selected
 * client's package name.
 */
public class ClientPickerActivity extends Activity {

    private final String TAG = ClientPickerActivity.class.getSimpleName();
    public static final String CLIENTS_LIST = "CLIENTS_LIST";

    private final ArrayList<String> mClientsNamesList = new ArrayList<String>();
    private ArrayList<String> mClientsPackagesList;
    private String mSelectedClient = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.client_picker);

        Intent startIntent = getIntent();

        // The caller must supply this extra; the loop below iterates it without a null check.
        mClientsPackagesList = startIntent.getStringArrayListExtra(CLIENTS_LIST);
        PackageManager pm = getPackageManager();
        // Iterate over a copy since missing clients are removed from the list
        for (String client : new ArrayList<String>(mClientsPackagesList)) {
            try {
                // Get the client info
                ApplicationInfo clientApplicationInfo = pm
                        .getApplicationInfo(client, 0);

                // Get the client user-friendly name
                String cliendLabel = null;
                if (clientApplicationInfo != null) {
                    cliendLabel = (String) pm.getApplicationLabel(clientApplicationInfo);
                } else {
                    cliendLabel = getString(R.string.unknown);
                }

                mClientsNamesList.add(cliendLabel);
            } catch (PackageManager.NameNotFoundException e) {
                // Removing the package keeps both lists aligned: for packages [a, b, c] with b
                // missing, labels become [A, C] and packages [a, c], so tapping row 1 selects c.
                mClientsPackagesList.remove(client);
                Logger.e(TAG, "No application with " + client + " found", e);
            }
        }

        final ListView lv = (ListView) findViewById(R.id.clientChooseListView);
        lv.setAdapter(new ArrayAdapter<String>(this, R.layout.client_picker_row, mClientsNamesList));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> aParent, View aView, int aPosition,
                    long aId) {
                // aPosition indexes mClientsPackagesList directly, which relies on the alignment
                // kept during loading.
                mSelectedClient = mClientsPackagesList.get(aPosition);
                finish();
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // In case the user clicked back without selecting a client, launch the first client in the list
        if (mSelectedClient == null && !mClientsPackagesList.isEmpty()) {
            mSelectedClient = mClientsPackagesList.get(0);
        }

        // Runs on every stop, including after a tap's finish(); mSelectedClient is null here only
        // when no installed client remained.
        ActivityStarter.setResult(getIntent(), mSelectedClient);
    }

}
