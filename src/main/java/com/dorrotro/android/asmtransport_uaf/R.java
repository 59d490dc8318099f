package com.dorrotro.android.asmtransport_uaf;

public final class R {

}
