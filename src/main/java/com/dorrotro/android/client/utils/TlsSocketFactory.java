/*
 * Wraps the platform's default SSL socket factory. Every createSocket variant delegates and then
 * passes the result through enable, which limits an SSLSocket to the protocol names given to the
 * constructor. Cipher-suite queries go straight to the delegate, so only the protocol set differs
 * from the default.
 */
package com.dorrotro.android.client.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The default SSL socket factory with only the given protocols enabled on each socket it makes.
 */
public class TlsSocketFactory extends SSLSocketFactory {
    /**
     * Read once, when the instance is built, so a later change to the default factory does not
     * reach this one.
     */
    private final SSLSocketFactory mDelegate = HttpsURLConnection.getDefaultSSLSocketFactory();
    private final String[] mProtocols;

    public TlsSocketFactory(String[] enabledProtocols) {
        mProtocols = enabledProtocols;
    }

    private Socket enable(Socket socket) {
        // A null array leaves the delegate's protocols as they are, and non-SSL sockets are
        // returned unchanged; a name the socket doesn't support makes setEnabledProtocols throw
        // IllegalArgumentException.
        if (mProtocols != null && socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(mProtocols);
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return mDelegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return mDelegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an existing socket; autoClose decides whether closing the TLS socket
        // also closes s.
        return enable(mDelegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enable(mDelegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enable(mDelegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enable(mDelegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enable(mDelegate.createSocket(address, port, localAddress, localPort));
    }
}
