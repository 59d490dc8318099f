/*
 * Builds UAF authenticator commands as TLV bytes, sends them to one IAuthenticatorKernel and
 * decodes the reply. processAK gathers the set fields of an AKRequestParams into an inner TLV and
 * wraps it under the command tag. It expects back a field whose tag is the command plus 0x200, and
 * splits that field into fields and a status code. parse and parseAll read one TLV level, and Tlv
 * writes one. Every tag and length is two bytes, low byte first, so a value must stay within 65535
 * bytes.
 */
package com.dorrotro.android.uaf.asmcore;

import com.dorrotro.android.client.asm.api.AsmError;
import com.dorrotro.android.client.asm.api.AsmException;
import com.dorrotro.android.client.asm.sdk.IAuthenticatorKernel;
import com.dorrotro.android.client.asm.sdk.IMatcher.Extension;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns ASM requests into UAF authenticator commands (FIDO UAF Authenticator Commands, TLV with
 * little-endian 16-bit tags and lengths) for the selected kernel, and reads their responses.
 */
public class AKProcessor {

	/**
	 * A response arrives under the command tag plus 0x200; for example, CMD_REGISTER 0x3402 is
	 * answered under 0x3602.
	 */
	public static final short CMD_GET_INFO = 0x3401;
	public static final short CMD_REGISTER = 0x3402;
	public static final short CMD_SIGN = 0x3403;
	public static final short CMD_DEREGISTER = 0x3404;
	public static final short CMD_OPEN_SETTINGS = 0x3406;

	/**
	 * Field tags used inside a command or response body; processAK writes only some of them
	 * itself.
	 */
	public static final short TAG_KEYHANDLE = 0x2801;
	public static final short TAG_USERVERIFY_TOKEN = 0x2803;
	public static final short TAG_APPID = 0x2804;
	public static final short TAG_KEYHANDLE_ACCESS_TOKEN = 0x2805;
	public static final short TAG_USERNAME = 0x2806;
	public static final short TAG_ATTESTATION_TYPE = 0x2807;
	public static final short TAG_STATUS_CODE = 0x2808;
	public static final short TAG_AUTHENTICATOR_METADATA = 0x2809;
	public static final short TAG_ASSERTION_SCHEME = 0x280A;
	public static final short TAG_TC_DISPLAY_CONTENT_TYPE = 0x280C;
	public static final short TAG_AUTHENTICATOR_INDEX = 0x280D;
	public static final short TAG_API_VERSION = 0x280E;
	public static final short TAG_AUTHENTICATOR_ASSERTION = 0x280F;
	public static final short TAG_TRANSACTION_CONTENT = 0x2810;
	public static final short TAG_AUTHENTICATOR_INFO = 0x3811;
	public static final short TAG_UAFV1_REG_ASSERTION = 0x3E01;
	public static final short TAG_UAFV1_AUTH_ASSERTION = 0x3E02;
	public static final short TAG_UAFV1_KRD = 0x3E03;
	public static final short TAG_UAFV1_SIGNED_DATA = 0x3E04;
	public static final short TAG_SIGNATURE = 0x2E06;
	public static final short TAG_ATTESTATION_BASIC_SURROGATE = 0x3E08;
	public static final short TAG_KEYID = 0x2E09;
	public static final short TAG_FINAL_CHALLENGE_HASH = 0x2E0A;
	public static final short TAG_AAID = 0x2E0B;
	public static final short TAG_PUB_KEY = 0x2E0C;
	public static final short TAG_COUNTERS = 0x2E0D;
	public static final short TAG_ASSERTION_INFO = 0x2E0E;
	public static final short TAG_AUTHENTICATOR_NONCE = 0x2E0F;
	public static final short TAG_TRANSACTION_CONTENT_HASH = 0x2E10;

	/** Authenticator status codes. */
	public static final int STATUS_OK = 0x00;
	public static final int STATUS_ACCESS_DENIED = 0x02;
	public static final int STATUS_USER_NOT_ENROLLED = 0x03;
	public static final int STATUS_USER_CANCELLED = 0x05;
	public static final int STATUS_CMD_NOT_SUPPORTED = 0x06;
	public static final int STATUS_ATTESTATION_NOT_SUPPORTED = 0x07;
	public static final int STATUS_PARAMS_INVALID = 0x08;
	public static final int STATUS_KEY_DISAPPEARED_PERMANENTLY = 0x09;

	public static class PinManageParam {
		public byte[] newPIN;
		public byte[] oldPIN;
		public int subCmd;
		public short slotIndex;
	}

	/**
	 * Input of processAK. Only cmd and authenticatorIndex are always sent. Null arrays, null
	 * strings and a zero attestationType are left out of the command, and keyHandles adds one
	 * field per entry.
	 */
	public static class AKRequestParams {
		public short cmd;
		public byte authenticatorIndex;
		public byte[] finalChallenge;
		public List<Extension> extensions;
		public byte[] additionalAKArgument;
		public PinManageParam pinManageParam = new PinManageParam();
		public String appID;
		public String username;
		public short attestationType;
		public byte[] khAccessToken;
		public byte[] uvt;
		public byte[] transactionContent;
		public byte[] keyID;
		/**
		 * Starts empty rather than null, so processAK can loop over it without a null check.
		 */
		public List<byte[]> keyHandles = new ArrayList<>();
		/**
		 * Handed to the kernel unchanged, beside the command bytes.
		 */
		public Map<IAuthenticatorKernel.AKDataKeys, Object> data = new HashMap<>();

		public AKRequestParams setCmd(short cmd) {
			this.cmd = cmd;
			return this;
		}

		public AKRequestParams setAuthenticatorIndex(byte authenticatorIndex) {
			this.authenticatorIndex = authenticatorIndex;
			return this;
		}

		public AKRequestParams setFinalChallenge(byte[] finalChallenge) {
			this.finalChallenge = finalChallenge;
			return this;
		}

		public AKRequestParams setExtensions(List<Extension> extensions) {
			this.extensions = extensions;
			return this;
		}

		public AKRequestParams setAdditionalAKArgument(byte[] additionalAKArgument) {
			this.additionalAKArgument = additionalAKArgument;
			return this;
		}
	}

	public static class AKResponseParams {
		/**
		 * Decoded low byte first from TAG_STATUS_CODE, or set to 1 when that field is missing; 1
		 * matches none of the STATUS_ constants.
		 */
		public int statusCode;
		/**
		 * Not from the kernel: processAK copies the request's additionalAKArgument here.
		 */
		public byte[] additionalAKInfoToBeStored;
		/** The response's TLV fields, whole and by tag. */
		public byte[] body;
		public Map<Short, byte[]> fields = new HashMap<>();
	}

	private final IAuthenticatorKernel kernel;

	public AKProcessor(IAuthenticatorKernel kernel) {
		this.kernel = kernel;
	}

	/**
	 * Sends one command to the kernel. The final challenge is passed hashed with the kernel's
	 * digest method.
	 */
	public AKResponseParams processAK(AKRequestParams params) throws AsmException {
		// The index goes first as one byte; the other fields follow in this fixed order when set.
		Tlv cmd = new Tlv().putByte(TAG_AUTHENTICATOR_INDEX, params.authenticatorIndex);
		// getBytes without a charset uses the platform default, which is UTF-8 on Android.
		if (params.appID != null) cmd.put(TAG_APPID, params.appID.getBytes());
		// The kernel receives the digest of the final challenge, not the challenge itself.
		if (params.finalChallenge != null) cmd.put(TAG_FINAL_CHALLENGE_HASH, kernel.getDigestMethod().digest(params.finalChallenge));
		if (params.username != null) cmd.put(TAG_USERNAME, params.username.getBytes());
		// Zero means unset, so an attestation type of 0 is never sent.
		if (params.attestationType != 0) cmd.putShort(TAG_ATTESTATION_TYPE, params.attestationType);
		if (params.transactionContent != null) cmd.put(TAG_TRANSACTION_CONTENT, params.transactionContent);
		if (params.khAccessToken != null) cmd.put(TAG_KEYHANDLE_ACCESS_TOKEN, params.khAccessToken);
		if (params.uvt != null) cmd.put(TAG_USERVERIFY_TOKEN, params.uvt);
		if (params.keyID != null) cmd.put(TAG_KEYID, params.keyID);
		for (byte[] keyHandle : params.keyHandles) cmd.put(TAG_KEYHANDLE, keyHandle);
		byte[] response;
		try {
			// Wraps the inner TLV under the command tag; for example, a 5-byte body for CMD_SIGN
			// becomes 03 34 05 00 followed by the body.
			response = kernel.processRequest(new Tlv().put(params.cmd, cmd.toBytes()).toBytes(), params.data);
		} catch (Exception e) {
			// Any kernel exception, checked or not, becomes an AsmException with FAILURE, keeping
			// only its message.
			throw new AsmException(AsmError.FAILURE, "Authenticator command " + params.cmd + " failed: " + e.getMessage());
		}
		Map<Short, byte[]> outer = parse(response);
		// The cast keeps the sum a short, so it boxes as Short and can match a map key; for
		// example, CMD_GET_INFO 0x3401 looks up 0x3601.
		byte[] body = outer.get((short) (params.cmd + 0x200));
		if (body == null) {
			throw new AsmException(AsmError.FAILURE, "Unexpected authenticator response to " + params.cmd);
		}
		AKResponseParams result = new AKResponseParams();
		result.body = body;
		result.fields = parse(body);
		byte[] status = result.fields.get(TAG_STATUS_CODE);
		// Two bytes, low first; for example, 09 00 gives 9, STATUS_KEY_DISAPPEARED_PERMANENTLY.
		result.statusCode = status == null ? 1 : (status[0] & 0xff) | (status[1] & 0xff) << 8;
		result.additionalAKInfoToBeStored = params.additionalAKArgument;
		return result;
	}

	/**
	 * Fields of one TLV level by tag; a repeated tag keeps its last value.
	 */
	public static Map<Short, byte[]> parse(byte[] tlv) {
		Map<Short, byte[]> fields = new HashMap<>();
		int i = 0;
		// Stops once fewer than four header bytes remain, so shorter trailing bytes are ignored; a
		// null array gives an empty map.
		while (tlv != null && i + 4 <= tlv.length) {
			short tag = (short) ((tlv[i] & 0xff) | (tlv[i + 1] & 0xff) << 8);
			int length = (tlv[i + 2] & 0xff) | (tlv[i + 3] & 0xff) << 8;
			// A length that runs past the end is cut to the bytes present: length 10 with 6 left
			// copies 6, and the loop then ends because i passes the end.
			byte[] value = new byte[Math.min(length, tlv.length - i - 4)];
			System.arraycopy(tlv, i + 4, value, 0, value.length);
			fields.put(tag, value);
			i += 4 + length;
		}
		return fields;
	}

	/**
	 * Values of every field with the given tag, in order.
	 */
	public static List<byte[]> parseAll(byte[] tlv, short wanted) {
		List<byte[]> values = new ArrayList<>();
		int i = 0;
		while (tlv != null && i + 4 <= tlv.length) {
			short tag = (short) ((tlv[i] & 0xff) | (tlv[i + 1] & 0xff) << 8);
			int length = (tlv[i + 2] & 0xff) | (tlv[i + 3] & 0xff) << 8;
			// Unlike parse, a matching field whose declared length runs past the end is skipped,
			// not truncated.
			if (tag == wanted && i + 4 + length <= tlv.length) {
				byte[] value = new byte[length];
				System.arraycopy(tlv, i + 4, value, 0, length);
				values.add(value);
			}
			// Each field is stepped over, wanted or not, so TLV nested inside a value is not
			// searched.
			i += 4 + length;
		}
		return values;
	}

	/**
	 * TLV writer.
	 */
	public static class Tlv {
		private final ByteArrayOutputStream out = new ByteArrayOutputStream();

		public Tlv put(short tag, byte[] value) {
			out.write(tag & 0xff);
			// Tag and length go low byte first; for example, tag 0x2806 with 3 bytes writes 06 28
			// 03 00.
			out.write(tag >> 8 & 0xff);
			out.write(value.length & 0xff);
			out.write(value.length >> 8 & 0xff);
			// The value must not be null; processAK checks each optional field for null before
			// calling put.
			out.write(value, 0, value.length);
			return this;
		}

		public Tlv putByte(short tag, int value) {
			// Keeps only the low 8 bits of value; for example, 0x1FF writes FF.
			return put(tag, new byte[] { (byte) value });
		}

		public Tlv putShort(short tag, int value) {
			// Low byte first; for example, 0x0102 writes 02 01.
			return put(tag, new byte[] { (byte) value, (byte) (value >> 8) });
		}

		public byte[] toBytes() {
			return out.toByteArray();
		}
	}
}
