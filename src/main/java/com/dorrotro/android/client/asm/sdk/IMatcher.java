/*
 * Defines the contract of a user-verification component and the value classes that travel with it.
 * The caller passes a MatcherInParams (transaction text, custom UI, final challenge and an
 * anti-hammering callback) to authenticate or register. It then reads a RESULT, an optional user
 * ID and extensions from the MatcherOutParams it gets back. settings follows the same pattern with
 * its own pair of classes. getMatcherDefinedParamsClassList names the concrete classes a matcher
 * uses for all four.
 */
package com.dorrotro.android.client.asm.sdk;

import java.util.List;

/**
 * User verification component of an authenticator. The ASM calls it before each authenticator
 * command that needs the user.
 */
public interface IMatcher {

	enum RESULT {
		SUCCESS,
		ERRORAUTH,
		CANCEL,
		TOOMANYATTEMPTS,
		MISMATCH,
	}

	class Extension {
		public String id;
		public byte[] data;
		public boolean fail_if_unknown;
	}

	class MatcherInParams {

		/**
		 * Failed verifications counted by the ASM. incrementFailedCount returns true when the
		 * limit is reached.
		 */
		public interface IAntiHammeringCallback {
			boolean incrementFailedCount();

			void resetFailedCount();
		}

		protected String m_transText;
		protected String m_customUI;
		protected byte[] FinalChallenge;
		protected IAntiHammeringCallback m_antihammeringCallback;

		public MatcherInParams() {
		}

		/**
		 * Stores the four references as given, without copying, so the challenge array stays
		 * shared with the caller.
		 */
		public MatcherInParams(String transText, String customUI, byte[] finalChallenge, IAntiHammeringCallback antiHammeringCallback) {
			m_transText = transText;
			m_customUI = customUI;
			FinalChallenge = finalChallenge;
			m_antihammeringCallback = antiHammeringCallback;
		}

		public String getTransText() {
			return m_transText;
		}

		public byte[] getFinalChallenge() {
			return FinalChallenge;
		}

		public IAntiHammeringCallback getAntiHammeringCallback() {
			return m_antihammeringCallback;
		}
	}

	class MatcherOutParams {
		protected RESULT m_MatchResult;
		protected byte[] m_UserID;
		protected List<Extension> m_Extensions;

		/**
		 * Leaves the result null, so readers of getMatchResult must allow for null.
		 */
		public MatcherOutParams() {
		}

		/**
		 * Sets the result only; the user ID and extensions stay null.
		 */
		public MatcherOutParams(RESULT matchResult) {
			m_MatchResult = matchResult;
		}

		public MatcherOutParams(RESULT matchResult, byte[] userID, List<Extension> extensions) {
			m_MatchResult = matchResult;
			m_UserID = userID;
			m_Extensions = extensions;
		}

		public RESULT getMatchResult() {
			return m_MatchResult;
		}
	}

	/**
	 * Carries no data of its own.
	 */
	class MatcherSettingsInParams {
	}

	class MatcherSettingsOutParams {
		protected RESULT m_Result;

		public MatcherSettingsOutParams() {
		}

		public MatcherSettingsOutParams(RESULT result) {
			m_Result = result;
		}

		public RESULT getResult() {
			return m_Result;
		}
	}

	/**
	 * The parameter classes a matcher takes and returns. The ASM builds its input of the first.
	 */
	class MatcherDefinedParamsClassList {
		/**
		 * Each field holds a Class object, so a caller can instantiate or check the matcher's own
		 * parameter subclasses, such as UVTMatcherInParams for inParams.
		 */
		public final Class<?> inParams;
		public final Class<?> outParams;
		public final Class<?> settingsInParams;
		public final Class<?> settingsOutParams;

		public MatcherDefinedParamsClassList(Class<?> inParams, Class<?> outParams, Class<?> settingsInParams, Class<?> settingsOutParams) {
			this.inParams = inParams;
			this.outParams = outParams;
			this.settingsInParams = settingsInParams;
			this.settingsOutParams = settingsOutParams;
		}
	}

	MatcherOutParams authenticate(MatcherInParams matcherInParams);

	MatcherOutParams register(MatcherInParams matcherInParams);

	/**
	 * Asks the matcher to abort a verification in progress.
	 */
	void cancel();

	MatcherDefinedParamsClassList getMatcherDefinedParamsClassList();

	/**
	 * Checks a user ID, such as one returned in MatcherOutParams.
	 */
	boolean isUserIDValid(byte[] userID);

	MatcherSettingsOutParams settings(MatcherSettingsInParams matcherSettingsInParams);
}
