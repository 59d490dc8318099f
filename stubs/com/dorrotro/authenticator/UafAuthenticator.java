/*
 * Stand-in for the authenticator work of the missing native library libakuaf, called through the
 * JNI bridge stubs/native/akuaf.c. A UAF 1.0 authenticator (FIDO UAF Authenticator Commands):
 * GetInfo, Register with a fresh P-256 key and surrogate attestation, Sign with a rising counter,
 * Deregister. Key handles and counters live in the FIDODatabase tables of dbFido; private keys in
 * the app's private directory "akuaf".
 */
package com.dorrotro.authenticator;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorrotro.android.client.asm.authenticator.FpAuthenticatorKernel;
import com.dorrotro.android.uaf.asmcore.AKProcessor;
import com.dorrotro.android.uaf.asmcore.AKProcessor.Tlv;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.norvemex.asm_stdfp.Defs;
import jp.norvemex.asm_stdfp.FIDODatabase;

public final class UafAuthenticator {

    private static final int ATTESTATION_BASIC_SURROGATE = 0x3E08;
    private static final SecureRandom random = new SecureRandom();

    /** The kernel's label is the AAID. */
    public static String init(Object kernel, boolean force) {
        return Defs.mAAID;
    }

    public static synchronized byte[] process(Object kernel, byte[] command) throws Exception {
        Context context = ((FpAuthenticatorKernel) kernel).getContext();
        short cmd = (short) ((command[0] & 0xff) | (command[1] & 0xff) << 8);
        Map<Short, byte[]> args = AKProcessor.parse(AKProcessor.parse(command).get(cmd));
        Tlv out = new Tlv();
        int status;
        switch (cmd) {
            case AKProcessor.CMD_GET_INFO:
                status = getInfo(out);
                break;
            case AKProcessor.CMD_REGISTER:
                status = register(context, args, out);
                break;
            case AKProcessor.CMD_SIGN:
                status = sign(context, args, AKProcessor.parseAll(AKProcessor.parse(command).get(cmd), AKProcessor.TAG_KEYHANDLE), out);
                break;
            case AKProcessor.CMD_DEREGISTER:
                status = deregister(context, args);
                break;
            default:
                status = AKProcessor.STATUS_CMD_NOT_SUPPORTED;
        }
        byte[] body = status == AKProcessor.STATUS_OK ? out.toBytes() : new byte[0];
        byte[] statusField = new Tlv().putShort(AKProcessor.TAG_STATUS_CODE, status).toBytes();
        byte[] response = new byte[statusField.length + body.length];
        System.arraycopy(statusField, 0, response, 0, statusField.length);
        System.arraycopy(body, 0, response, statusField.length, body.length);
        return new Tlv().put((short) (cmd + 0x200), response).toBytes();
    }

    private static int getInfo(Tlv out) {
        byte[] metadata = new byte[15];
        metadata[0] = 0x3C;     // keys inside, built-in UI, settings, expects AppID
        metadata[2] = 16;       // max key handles
        metadata[3] = 0x02;     // USER_VERIFY_FINGERPRINT
        metadata[7] = 0x01;     // KEY_PROTECTION_SOFTWARE
        metadata[9] = 0x01;     // MATCHER_PROTECTION_SOFTWARE
        metadata[11] = 0x01;    // TRANSACTION_CONFIRMATION_DISPLAY_ANY
        metadata[13] = 0x02;    // UAF_ALG_SIGN_SECP256R1_ECDSA_SHA256_DER
        Tlv info = new Tlv()
                .putByte(AKProcessor.TAG_AUTHENTICATOR_INDEX, 0)
                .put(AKProcessor.TAG_AAID, Defs.mAAID.getBytes())
                .put(AKProcessor.TAG_AUTHENTICATOR_METADATA, metadata)
                .put(AKProcessor.TAG_TC_DISPLAY_CONTENT_TYPE, "text/plain".getBytes())
                .put(AKProcessor.TAG_ASSERTION_SCHEME, "UAFV1TLV".getBytes())
                .putShort(AKProcessor.TAG_ATTESTATION_TYPE, ATTESTATION_BASIC_SURROGATE);
        out.putByte(AKProcessor.TAG_API_VERSION, 1).put(AKProcessor.TAG_AUTHENTICATOR_INFO, info.toBytes());
        return AKProcessor.STATUS_OK;
    }

    /**
     * This register reads no user verification token and asks for no fingerprint, so it makes a
     * key for any request whose fields are all present; a UAF 1.0 authenticator verifies the user
     * before it registers a key.
     */
    private static int register(Context context, Map<Short, byte[]> args, Tlv out) throws Exception {
        byte[] appID = args.get(AKProcessor.TAG_APPID);
        byte[] challengeHash = args.get(AKProcessor.TAG_FINAL_CHALLENGE_HASH);
        byte[] userName = args.get(AKProcessor.TAG_USERNAME);
        byte[] token = args.get(AKProcessor.TAG_KEYHANDLE_ACCESS_TOKEN);
        byte[] attestation = args.get(AKProcessor.TAG_ATTESTATION_TYPE);
        if (appID == null || challengeHash == null || userName == null || token == null || attestation == null) {
            return AKProcessor.STATUS_PARAMS_INVALID;
        }
        if (((attestation[0] & 0xff) | (attestation[1] & 0xff) << 8) != ATTESTATION_BASIC_SURROGATE) {
            return AKProcessor.STATUS_ATTESTATION_NOT_SUPPORTED;
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair keyPair = generator.generateKeyPair();
        byte[] keyID = new byte[32];
        random.nextBytes(keyID);

        FIDODatabase database = new FIDODatabase(context);
        database.execStatement("UPDATE TABLE_REG_COUNTER SET COUNTER = COUNTER + 1");
        int regCounter = database.readRegCounter().counter;

        byte[] krd = new Tlv().put(AKProcessor.TAG_UAFV1_KRD, new Tlv()
                .put(AKProcessor.TAG_AAID, Defs.mAAID.getBytes())
                .put(AKProcessor.TAG_ASSERTION_INFO, new byte[] { 1, 0, 0x01, 0x02, 0, 0x01, 0x01 })
                .put(AKProcessor.TAG_FINAL_CHALLENGE_HASH, challengeHash)
                .put(AKProcessor.TAG_KEYID, keyID)
                .put(AKProcessor.TAG_COUNTERS, new byte[] { 0, 0, 0, 0, (byte) regCounter, (byte) (regCounter >> 8), (byte) (regCounter >> 16), (byte) (regCounter >> 24) })
                .put(AKProcessor.TAG_PUB_KEY, keyPair.getPublic().getEncoded())
                .toBytes()).toBytes();
        byte[] attestationBlock = new Tlv().put(AKProcessor.TAG_ATTESTATION_BASIC_SURROGATE,
                new Tlv().put(AKProcessor.TAG_SIGNATURE, sign(keyPair.getPrivate(), krd)).toBytes()).toBytes();
        byte[] assertion = new byte[krd.length + attestationBlock.length];
        System.arraycopy(krd, 0, assertion, 0, krd.length);
        System.arraycopy(attestationBlock, 0, assertion, krd.length, attestationBlock.length);

        Files.write(keyFile(context, keyID).toPath(), keyPair.getPrivate().getEncoded());
        ContentValues keyHandle = new ContentValues();
        keyHandle.put("KEY_ID", keyID);
        keyHandle.put("APP_ID", appID);
        keyHandle.put("KHACCESS_TOKEN", token);
        keyHandle.put("USER_NAME", userName);
        database.insertRow("TABLE_RAW_KEY_HANDLE", keyHandle);
        ContentValues counter = new ContentValues();
        counter.put("KEY_ID", keyID);
        counter.put("COUNTER", 0);
        database.insertRow("TABLE_SIGN_COUNTER", counter);

        out.put(AKProcessor.TAG_AUTHENTICATOR_ASSERTION, new Tlv().put(AKProcessor.TAG_UAFV1_REG_ASSERTION, assertion).toBytes())
                .put(AKProcessor.TAG_KEYHANDLE, keyID);
        return AKProcessor.STATUS_OK;
    }

    private static int sign(Context context, Map<Short, byte[]> args, List<byte[]> keyHandles, Tlv out) throws Exception {
        byte[] challengeHash = args.get(AKProcessor.TAG_FINAL_CHALLENGE_HASH);
        byte[] token = args.get(AKProcessor.TAG_KEYHANDLE_ACCESS_TOKEN);
        byte[] transaction = args.get(AKProcessor.TAG_TRANSACTION_CONTENT);
        if (challengeHash == null || token == null) {
            return AKProcessor.STATUS_PARAMS_INVALID;
        }
        FIDODatabase database = new FIDODatabase(context);
        byte[] keyID = null;
        // This signs with the first key handle stored under the access token and skips any later
        // match. A UAF 1.0 authenticator that finds more than one such handle instead returns
        // their user names and handles for the ASM to choose from.
        for (byte[] keyHandle : keyHandles) {
            if (keyID == null && !keyIDs(context, token, keyHandle).isEmpty()) {
                keyID = keyHandle;
            }
        }
        if (keyID == null) {
            return AKProcessor.STATUS_ACCESS_DENIED;
        }
        File keyFile = keyFile(context, keyID);
        if (!keyFile.exists()) {
            return AKProcessor.STATUS_KEY_DISAPPEARED_PERMANENTLY;
        }
        PrivateKey key = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(keyFile.toPath())));
        int signCounter = database.readSignCounter(keyID).counter + 1;
        SQLiteDatabase db = context.openOrCreateDatabase("dbFido", 0, null);
        try {
            db.execSQL("UPDATE TABLE_SIGN_COUNTER SET COUNTER = ? WHERE KEY_ID = ?", new Object[] { signCounter, keyID });
        } finally {
            db.close();
        }
        byte[] nonce = new byte[8];
        random.nextBytes(nonce);
        byte[] signedData = new Tlv().put(AKProcessor.TAG_UAFV1_SIGNED_DATA, new Tlv()
                .put(AKProcessor.TAG_AAID, Defs.mAAID.getBytes())
                .put(AKProcessor.TAG_ASSERTION_INFO, new byte[] { 1, 0, (byte) (transaction == null ? 0x01 : 0x02), 0x02, 0 })
                .put(AKProcessor.TAG_AUTHENTICATOR_NONCE, nonce)
                .put(AKProcessor.TAG_FINAL_CHALLENGE_HASH, challengeHash)
                .put(AKProcessor.TAG_TRANSACTION_CONTENT_HASH, transaction == null ? new byte[0] : MessageDigest.getInstance("SHA-256").digest(transaction))
                .put(AKProcessor.TAG_KEYID, keyID)
                .put(AKProcessor.TAG_COUNTERS, new byte[] { (byte) signCounter, (byte) (signCounter >> 8), (byte) (signCounter >> 16), (byte) (signCounter >> 24) })
                .toBytes()).toBytes();
        byte[] signature = new Tlv().put(AKProcessor.TAG_SIGNATURE, sign(key, signedData)).toBytes();
        byte[] assertion = new byte[signedData.length + signature.length];
        System.arraycopy(signedData, 0, assertion, 0, signedData.length);
        System.arraycopy(signature, 0, assertion, signedData.length, signature.length);
        out.put(AKProcessor.TAG_AUTHENTICATOR_ASSERTION, new Tlv().put(AKProcessor.TAG_UAFV1_AUTH_ASSERTION, assertion).toBytes());
        return AKProcessor.STATUS_OK;
    }

    /**
     * Forgets the key given, or every key of the access token when none is given.
     */
    private static int deregister(Context context, Map<Short, byte[]> args) {
        byte[] token = args.get(AKProcessor.TAG_KEYHANDLE_ACCESS_TOKEN);
        if (token == null) {
            return AKProcessor.STATUS_PARAMS_INVALID;
        }
        new FIDODatabase(context);
        List<byte[]> keyIDs = keyIDs(context, token, args.get(AKProcessor.TAG_KEYID));
        SQLiteDatabase db = context.openOrCreateDatabase("dbFido", 0, null);
        try {
            for (byte[] keyID : keyIDs) {
                db.execSQL("DELETE FROM TABLE_RAW_KEY_HANDLE WHERE KEY_ID = ?", new Object[] { keyID });
                db.execSQL("DELETE FROM TABLE_SIGN_COUNTER WHERE KEY_ID = ?", new Object[] { keyID });
                keyFile(context, keyID).delete();
            }
        } finally {
            db.close();
        }
        return AKProcessor.STATUS_OK;
    }

    /**
     * Key ids stored under the access token, only the one given if keyID is not null.
     */
    private static List<byte[]> keyIDs(Context context, byte[] token, byte[] keyID) {
        List<byte[]> keyIDs = new ArrayList<>();
        SQLiteDatabase db = context.openOrCreateDatabase("dbFido", 0, null);
        try {
            Cursor cursor = db.rawQuery("SELECT KEY_ID FROM TABLE_RAW_KEY_HANDLE WHERE hex(KHACCESS_TOKEN) = ?", new String[] { FIDODatabase.toHex(token).toUpperCase() });
            while (cursor.moveToNext()) {
                byte[] found = cursor.getBlob(0);
                if (keyID == null || java.util.Arrays.equals(found, keyID)) {
                    keyIDs.add(found);
                }
            }
            cursor.close();
        } finally {
            db.close();
        }
        return keyIDs;
    }

    private static File keyFile(Context context, byte[] keyID) {
        return new File(context.getDir("akuaf", Context.MODE_PRIVATE), FIDODatabase.toHex(keyID));
    }

    private static byte[] sign(PrivateKey key, byte[] data) throws Exception {
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(key);
        signature.update(data);
        return signature.sign();
    }
}
