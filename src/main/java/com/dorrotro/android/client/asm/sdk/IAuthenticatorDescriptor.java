package com.dorrotro.android.client.asm.sdk;

import java.util.Map;

/**
 * Describes an authenticator to the ASM: its AAIDs keyed by kernel label.
 */
public interface IAuthenticatorDescriptor {

	class AAIDInfo {
		public String aaid;
		public String title;
		public String description;

		public AAIDInfo(String aaid, String title, String description) {
			this.aaid = aaid;
			this.title = title;
			this.description = description;
		}
	}

	Map<String, AAIDInfo> getAAIDInfo();
}
