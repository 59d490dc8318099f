/*
 * Holds a Gson-exposed major/minor version pair and tests it for exact equality with another pair.
 */
package com.dorrotro.android.client.asm.api.uaf.json;

import com.google.gson.annotations.Expose;

public class Version {
	@Expose
	public Integer major;

	@Expose
	public Integer minor;
		
	public Version() {
		major = null;
		minor = null;
	}
	
	public Version(int majorIn, int minorIn) {
		 major = majorIn;
		 minor = minorIn;
	}
	
	/**
	 * True only when both numbers match; unset fields throw NullPointerException on unboxing.
	 */
	public boolean checkVersion(int majorIn, int minorIn) {
		return major.intValue() == majorIn && minor.intValue() == minorIn;
	}
	
	public boolean checkVersion(Version version) {
		return checkVersion(version.major.intValue(), version.minor.intValue());
	}	
		
}
