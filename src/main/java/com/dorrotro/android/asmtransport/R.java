package com.dorrotro.android.asmtransport;

public final class R {

}
