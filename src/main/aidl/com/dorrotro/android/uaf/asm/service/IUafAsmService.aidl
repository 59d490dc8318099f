package com.dorrotro.android.uaf.asm.service;

// The ASM as a bound service: takes an ASM JSON request, returns the ASM JSON response.
interface IUafAsmService {
    String sendRequest(String request);
}
