// webnnlsdk
