package com.dorrotro.android.client.asm.akselector.generic;

import android.content.Context;
import android.content.pm.PackageManager;

import com.dorrotro.android.client.asm.authenticator.AuthenticatorKernel;
import com.dorrotro.android.client.asm.sdk.IAKSelector;
import com.dorrotro.android.client.asm.sdk.IAuthenticatorDescriptor;
import com.dorrotro.android.client.asm.sdk.IAuthenticatorKernel;
import com.dorrotro.android.client.asm.sdk.IMatcher;
import com.dorrotro.android.client.asm.sdk.ProtocolType;
import com.dorrotro.android.client.utils.Logger;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * This class implements generic selection of Authenticator kernel per AAID in authenticator descriptor
 * 
 * AKSelector is responsible to instantiate valid AK implementation for given protocol and expose it to ASM
 * 
 */
public class GenericAKSelector implements IAKSelector {

	private static final String logTag = GenericAKSelector.class.getSimpleName();
	private AuthenticatorKernel authenticatorKernel = null;
	private IAuthenticatorDescriptor.AAIDInfo selectedAaidInfo = null;
 
    public GenericAKSelector(Context context, ProtocolType protocolType, IAuthenticatorDescriptor ad, IMatcher matcher){
    	Logger.d(logTag, "Loading AKseletor for protocol " + protocolType);

    	Map<String, IAuthenticatorDescriptor.AAIDInfo> aaidInfoList = ad.getAAIDInfo();
    	String label = null;
    	
    	// Without an AAID map nothing is loaded, and both getters then return null.
    	if (aaidInfoList == null) { 
    		Logger.e(logTag, "AKSelector Failed: AAIDInfoList not defined ");
    		return;
    	} 

		String c = null;
    	if(protocolType == ProtocolType.OSTP) {
    		// OSTP: load the JNI wrapper kernel
			c = "com.dorrotro.android.client.asm.authenticator.jni.AKOSTPJniWrapper";

			// The kernel class is loaded by name. It must exist at runtime, have a public
			// no-argument constructor and extend AuthenticatorKernel. Any failure leaves the label
			// null.
			try {
				Class<?> cls = Class.forName(c);
				authenticatorKernel = (AuthenticatorKernel) cls.newInstance();

				// libLoaded is read with a null target, so it must be a static field. The kernel
				// is already assigned here, so a failure from this point leaves it set with a null
				// label.
				Field libLoadedField = cls.getDeclaredField("libLoaded");
				Logger.i(logTag, "Library loaded is " + libLoadedField.get(null));

				label = authenticatorKernel.getLabel();
			} catch (Exception ex) {
				Logger.e(logTag, "Failed to create AKOSTPJniWrapper.", ex);
			}


    	} else if(protocolType == ProtocolType.UAF) {
    		// UAF: use the TEE kernel when the TEE crypto service is installed
    		boolean isTeeExist = false;
			try {
				// Only the presence of the TEE package is checked. A missing package throws
				// NameNotFoundException and the keystore kernel is chosen.
				context.getPackageManager().getPackageInfo("com.dorrotro.android.tee.fidocryptoservice", PackageManager.GET_SERVICES);
				isTeeExist = true;
			} catch (PackageManager.NameNotFoundException e) {
				// TEE service not installed, fall back to the JNI kernel
			}

			if (isTeeExist) {
				c = "com.dorrotro.android.client.asm.authenticator.TeeUafAuthenticatorKernel";
			} else {
				// The $ names a nested class, as Class.forName expects.
				c = "com.dorrotro.android.client.asm.authenticator.UafJniAuthenticatorKernel$KsUafAuthenticatorKernel";
			}

			try {
				Logger.i(logTag, "The wrapper class name is " + c);
				Class<?> cls = Class.forName(c);
				// Both UAF kernels need a public (Context, IMatcher) constructor.
				Constructor<?> ctor = cls.getConstructor(Context.class, IMatcher.class);
				authenticatorKernel = (AuthenticatorKernel) ctor.newInstance(context, matcher);
				if (isTeeExist) {
					// Only the TEE kernel is bound to its service, and this happens before its
					// label is read.
					Method bindMethod = cls.getMethod("ServiceBind");
					bindMethod.invoke(authenticatorKernel);
				}
				Field libLoadedField = cls.getDeclaredField("libLoaded");
				Logger.i(logTag, "Library loaded is " + libLoadedField.get(null));
				label = authenticatorKernel.getLabel();
			} catch (RuntimeException | NoSuchMethodException | InstantiationException | NoSuchFieldException | IllegalAccessException | InvocationTargetException | ClassNotFoundException e) {
				Logger.e(logTag, "Failed to create " + c, e);
			}
    		
    	}

		Logger.i(logTag, "aaid label : " + label);
    	
		// The kernel's label is the key into the AAID map. For any other protocol type, or after a
		// load failure, the label is null.
		selectedAaidInfo = aaidInfoList.get(label);
		
		if(selectedAaidInfo == null){
			Logger.e(logTag, "AKSelector Failed: AAIDInfo for" + label + "not defined ");
			// Cleared so a kernel is never returned without matching AAID info.
			authenticatorKernel = null;
			return;
		}

		Logger.i(logTag, "Selected AAID is: " + selectedAaidInfo.aaid);
    }
    
	
	/**
	 * Returns the AAID info selected for the loaded kernel's label, or null if none was selected.
	 */
	@Override
	public IAuthenticatorDescriptor.AAIDInfo getAAIDInfo(){
		return selectedAaidInfo;
	}	
	
	/**
	 * Returns the loaded Authenticator Kernel, or null if selection failed.
	 */
	@Override
	public IAuthenticatorKernel getAuthenticatorKernel(){
		return authenticatorKernel;
	}
	

}
