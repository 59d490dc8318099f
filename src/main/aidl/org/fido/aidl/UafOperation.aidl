package org.fido.aidl;

import android.content.Intent;
import org.fido.aidl.UafResponseListener;

// FIDO UAF client reached over AIDL (action org.fidoalliance.aidl.FIDO_OPERATION).
interface UafOperation {
    void process(in Intent request, UafResponseListener listener);
}
