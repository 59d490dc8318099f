package com.dorrotro.android.client.asm.authenticator;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;

import com.dorrotro.android.client.asm.sdk.IAuthenticatorKernel;
import com.dorrotro.android.client.asm.sdk.IMatcher;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.tee.fidocryptoservice.IFidoCryptoService;
import com.dorrotro.authenticator.AKException;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Sample implementation for a UAF TEE authenticator.
 */
public class TeeUafAuthenticatorKernel extends AuthenticatorKernel{

    /**
     * Stays "none" in this class. It is only read into the failure log and exception text below.
     */
    public static String libLoaded = "none";

    /** No error condition. */
    public static final int SUCCESS          =         0;
    /**  Operation is not supported. */
    public static final int ERR_UNSUPPORTED  =         2;

    /** Base TAG for this class. */
    private static final String TAG = TeeUafAuthenticatorKernel.class.getSimpleName();

    /** The context which will be used to activate other calls. */
    private static Context mContext;
    /**
     * Null until onServiceConnected delivers the binder, and null again after the service
     * disconnects.
     */
    private IFidoCryptoService mRemoteService;
    private ServiceConnection mRemoteConnection;

    private String mLabel;
    /**
     * C'tor.
     * Prepares the connection to the remote crypto service and sets the label of the authenticator.
     * 
     * @param context The context which will be used to activate other calls.
     * @throws AKException if the label is null or empty.
     */
    public TeeUafAuthenticatorKernel(Context context, IMatcher matcher) throws AKException
    {
        mContext = context;

        // Binder callbacks only swap the service reference. Nothing here waits for them.
        mRemoteConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                mRemoteService = IFidoCryptoService.Stub.asInterface(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                mRemoteService = null;
            }
        };
        mLabel = "NNL_TEE_UAF";
        if (mLabel == null || mLabel.isEmpty())
        {
            Logger.e(TAG, "initJni returned null or empty AAID label from " + libLoaded);
            throw new AKException("initJni is failed for " + libLoaded);
        }
    }
    
    /**
     * Binds only while no interface is held. The bind is asynchronous, so mRemoteService stays
     * null until onServiceConnected runs. BIND_AUTO_CREATE starts the service if it is not
     * running.
     */
    public void ServiceBind(){
    	if(mRemoteService==null)
    	{
    	    // The intent action is the AIDL interface's fully qualified name, so the service must
    	    // declare that action. The package is the TEE package GenericAKSelector checks for.
    	    Intent i = new Intent(IFidoCryptoService.class.getName());
    	    i.setPackage("com.dorrotro.android.tee.fidocryptoservice");
    	    mContext.bindService(i, mRemoteConnection, Context.BIND_AUTO_CREATE);
    	}
    }

    @Override
    public String getLabel() {
        return mLabel;
    }

    @Override
    public boolean postProcess() {
        return true;
    }
    
    @Override
	public byte[] processRequestJni(byte[] requestBytes, Map<IAuthenticatorKernel.AKDataKeys, Object> map)
	{
		// Stays null when the remote call throws RemoteException, so callers must handle a null
		// result.
		byte[] out = null;
		try
		{
	        // The buffer is exactly requestBytes.length long, so array() holds the request bytes
	        // unchanged. For example, 3 bytes encode to 4 Base64 characters.
	        ByteBuffer requestBytesbb = ByteBuffer.allocate(requestBytes.length);
	        requestBytesbb.put(requestBytes);
	        String request = Base64.encodeToString(requestBytesbb.array(), Base64.DEFAULT);
	        
	        // The service exchanges Base64 text both ways. DEFAULT decoding accepts the line
	        // breaks DEFAULT encoding inserts.
	        String response = mRemoteService.process(request);
	        out = Base64.decode(response, Base64.DEFAULT);
		}
		catch(RemoteException e)
		{
			Logger.e(TAG, "Failed to process Jni request", e);
		}
		return out;
	}
}
