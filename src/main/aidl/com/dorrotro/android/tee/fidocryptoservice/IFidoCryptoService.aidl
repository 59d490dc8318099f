package com.dorrotro.android.tee.fidocryptoservice;

// The TEE crypto service: takes a Base64 authenticator command, returns the Base64 response.
interface IFidoCryptoService {
    String process(String request);
}
