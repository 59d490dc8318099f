package org.fido.aidl;

import android.content.Intent;

interface UafResponseListener {
    void onResult(in Intent response);
}
