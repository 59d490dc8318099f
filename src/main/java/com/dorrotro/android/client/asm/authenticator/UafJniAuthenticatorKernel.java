package com.dorrotro.android.client.asm.authenticator;

import android.content.Context;

import com.dorrotro.android.client.asm.sdk.IMatcher;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.authenticator.AKException;

/**
 * Sample implementation for a UAF Biometric authenticator.
 */
public class UafJniAuthenticatorKernel
{
	/** Name of the native library */
	private static final String AK_UAF_NATIVE_LIB = "akuaf";
	
	/** Base TAG for this class. */
	private static final String TAG = UafJniAuthenticatorKernel.class.getSimpleName();
	
	/**
	 * Implementation for a UAF Biometric authenticator uses FpAK JNI Authenticator Class.
	 */
	public static class FpUafAuthenticatorKernel extends FpAuthenticatorKernel
	{
		/** Base TAG for this class. */
		private static final String TAG = FpAuthenticatorKernel.class.getSimpleName();
		
		/**
		 * Stays "none" when the library fails to load. The constructors log this value.
		 */
		public static String libLoaded = "none";
		
		static
		{
			// A load failure is only logged, so the class still initializes. Its native methods
			// then throw UnsatisfiedLinkError when called.
			try
			{
				// Both nested classes load the same library. A second load from the same class
				// loader has no further effect.
				System.loadLibrary(AK_UAF_NATIVE_LIB);
				libLoaded = AK_UAF_NATIVE_LIB;
			}
			catch (UnsatisfiedLinkError e)
			{
				Logger.w(TAG, "Unable load '" + AK_UAF_NATIVE_LIB + "' library", e);
			}
		}
			
		public FpUafAuthenticatorKernel() throws AKException
		{
			// The parent constructor runs before the log line, so any AKException it throws skips
			// the log.
			super();
			Logger.e(TAG, "Library Loaded : " + libLoaded);			
		}

		public FpUafAuthenticatorKernel(Context context, IMatcher matcher) throws AKException
		{
			super(context, matcher);
			Logger.e(TAG, "Library Loaded : " + libLoaded);			
		}
		
		/**
		 * Process request JNI calls.
		 * It is the main communication function with the UAF authenticator.
		 * 
		 * @param requestBytes Binary UAF request message.
		 * @return The binary response returned by the native library.
		 */
		public byte[] performProcessJni(byte[] requestBytes)
		{
			// Thin public entry into the native code. The request bytes pass through unchanged.
			return processJni(requestBytes);
		}

		/**
		 * Initialize JNI calls.
		 * 
		 * @param force passed on to the native initialization.
		 * @return The value returned by the native initialization.
		 */
		protected String performInitJni(boolean force)
		{
			return initJni(force);
		}

		/**
		 * JNI symbol names derive from the fully qualified nested class name. Renaming or moving
		 * this class breaks the native binding.
		 */
		public native byte[] processJni(byte[] requestBytes);
		protected native String initJni(boolean force);
	}

	/**
	 * Implementation for a UAF Biometric authenticator uses KSAK JNI Authenticator Class.
	 */
	public static class KsUafAuthenticatorKernel extends KSAuthenticatorKernel
	{
		/** Base TAG for this class. */
		private static final String TAG = KsUafAuthenticatorKernel.class.getSimpleName();
		
		/**
		 * Stays "none" when the library fails to load. The constructors log this value.
		 */
		public static String libLoaded = "none";
		
		static
		{
			try
			{
				// Same library as FpUafAuthenticatorKernel. Whichever class initializes first
				// performs the actual load.
				System.loadLibrary(AK_UAF_NATIVE_LIB);
				libLoaded = AK_UAF_NATIVE_LIB;
			}
			catch (UnsatisfiedLinkError e)
			{
				Logger.w(TAG, "Unable load '" + AK_UAF_NATIVE_LIB + "' library", e);
			}
		}
			
		public KsUafAuthenticatorKernel() throws AKException
		{
			super();
			Logger.e(TAG, "Library Loaded : " + libLoaded);			
		}

		public KsUafAuthenticatorKernel(Context context, IMatcher matcher) throws AKException
		{
			super(context, matcher);
			Logger.e(TAG, "Library Loaded : " + libLoaded);			
		}
		
		/**
		 * Process request JNI calls.
		 * It is the main communication function with the UAF authenticator.
		 * 
		 * @param requestBytes Binary UAF request message.
		 * @return The binary response returned by the native library.
		 */
		public byte[] performProcessJni(byte[] requestBytes)
		{
			return processJni(requestBytes);
		}

		/**
		 * Initialize JNI calls.
		 * 
		 * @param force passed on to the native initialization.
		 * @return The value returned by the native initialization.
		 */
		protected String performInitJni(boolean force)
		{
			return initJni(force);
		}

		/**
		 * JNI symbols are bound by this nested class's full name. Renaming or moving the class
		 * breaks the binding.
		 */
		public native byte[] processJni(byte[] requestBytes);
		protected native String initJni(boolean force);
	}
}
