/*
 * Creates, exports, uses and deletes NIST P-256 ECDSA keys held in the Android KeyStore, each
 * looked up by alias. Every call loads a fresh "AndroidKeyStore" instance, so the class shares no
 * state beyond constants. A key must first be created under an alias by generateKsEcdsaKeyPair;
 * after that its public key can be exported and it can sign. The platform returns DER signatures.
 * Signing works either in two steps (initKsEcdsaSignature, then the caller's update/sign, then
 * packageKsEcdsaSignedData) or in one call (signDataUsingUnAuthenticatedKsEcdsaKey), and
 * getRawData pads or trims both public key coordinates and signature values to 32 bytes.
 */
package com.dorrotro.android.client.asm.authenticator;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.dorrotro.android.client.utils.Logger;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Calendar;

import javax.security.auth.x500.X500Principal;

/**
 * Provide the APIs to generate ECDSA key pairs in the Android KeyStore,
 * export their public keys, sign data and remove keys.
 *
 */
public class FpCryptoStoreUtils {

    public final static String TAG = FpCryptoStoreUtils.class.getSimpleName();
    
    private final static String CIPHER_ALG = "AES/CBC/PKCS7Padding";
    private final static String CRYPTO_KEY_ALIAS = "CalKsCryptoKey";

    /**
     * Byte length of one P-256 coordinate or signature value; it is also written as the length
     * prefix in the exported public key.
     */
    public static final short EC_KEY_SIZE = 32;

    /**
     * Writes two lowercase hex digits per byte. Masking with 0xFF stops negative bytes from
     * sign-extending, so (byte)0xAB gives "ab", and single digits get a leading zero, so 0x05
     * gives "05". Null input gives null and an empty array gives "".
     */
    public static String bytesToHexString(byte[] data) {
        if (data == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder();

        for (byte b : data) {
            String hex = Integer.toHexString(b & 0xFF);
            if (hex.length() == 1) {
                sb.append("0");
            }
            sb.append(hex);
        }

        return sb.toString();
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean generateKsEcdsaKeyPair(String name, Context applicationContext) {
        boolean result = true;
        Logger.d(TAG, "ECDSA Key generation Begin");
        // Create a start and end time, for the validity range of the key pair that's about to be
        // generated.
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        // The self-signed certificate is valid from now until twenty years from now.
        end.add(Calendar.YEAR, 20);
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");

            // The key uses alias name, may only sign, uses the SHA-256 digest and the prime256v1
            // curve, and has certificate subject CN=name, OU=package name. Because user
            // authentication is required, the KeyStore only lets the private key sign after the
            // user has authenticated.
            KeyGenParameterSpec spec =
                new KeyGenParameterSpec.Builder(name, KeyProperties.PURPOSE_SIGN)
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("prime256v1"))
                .setCertificateSubject(
                    new X500Principal(
                        String.format("CN=%s, OU=%s", name, applicationContext.getPackageName())))
                .setCertificateSerialNumber(BigInteger.ONE) //Serial number used for the self-signed certificate of the generated key pair, default is 1
                .setCertificateNotBefore(start.getTime()) //Valid from date
                .setCertificateNotAfter(end.getTime()) //Valid to date
                .setUserAuthenticationRequired(true)
                .build();

            kpg.initialize(spec);
            // The provider stores the pair under the alias, so the returned KeyPair is not kept;
            // later methods reload the key by name.
            kpg.generateKeyPair();
            Logger.d(TAG, "Algorithm used to generate: " + kpg.getAlgorithm());
            Logger.d(TAG, "ECDSA Key generation complete");

        } catch (Exception e) {
            // Any failure, such as a bad spec or a missing provider, becomes a false return
            // instead of an exception.
            Logger.e(TAG, "ECDSA Key generation failed. ", e);
            result = false;
        }
        return result;
    }

    public static byte[] getFpsKsEcdsaPublicKey(String keyName) throws Exception {

        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);

        // A null protection parameter is passed because AndroidKeyStore entries are read without a
        // password; an unknown alias gives null.
        KeyStore.Entry masterSigningKeyEntry = keyStore.getEntry(keyName, null);
        if (masterSigningKeyEntry == null) {
            throw new Exception("Unable to get the signing key by name " + keyName);
        }

        // Casts the entry to a private key entry and reads the public key from its stored
        // certificate.
        ECPublicKey publicKey =
            (ECPublicKey) ((KeyStore.PrivateKeyEntry) masterSigningKeyEntry).getCertificate()
            .getPublicKey();

        // get public key value x,y and strip the first byte
        byte[] bPublicX = publicKey.getW().getAffineX().toByteArray();
        byte[] bPublicY = publicKey.getW().getAffineY().toByteArray();

        // toByteArray gives minimal two's complement, so a coordinate with its top bit set comes
        // out as 33 bytes with a leading 0x00, and one with leading zero bytes comes out shorter.
        // More than 33 bytes cannot be reduced to 32 by getRawData.
        if (bPublicX.length > 33) {
            Logger.e(TAG, "Export EC public key failed: Incorrect length of x");
            throw(new Exception("Export EC public key failed: Incorrect length of x"));
        }

        if (bPublicY.length > 33) {
            Logger.e(TAG, "Export EC public key failed: Incorrect length of y");
            throw(new Exception("Export EC public key failed: Incorrect length of y"));
        }

        // The 68-byte layout is a 2-byte length, 32-byte X, 2-byte length and 32-byte Y.
        // Little-endian order writes 32 as 0x20 0x00. Allocation is exact, so array() returns just
        // these bytes.
        ByteBuffer buffer = ByteBuffer.allocate(68);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort((short) EC_KEY_SIZE);
        buffer.put(getRawData(bPublicX));
        buffer.putShort((short) EC_KEY_SIZE);
        buffer.put(getRawData(bPublicY));

        return buffer.array();
    }

    /**
     * Turns a big-endian integer into exactly 32 bytes. Longer input drops its first byte, the
     * sign byte of a 33-byte value, and keeps the next 32. Shorter input is right-aligned behind
     * zeros, so 30 bytes land at offset 2. Callers reject anything over 33 bytes first.
     */
    protected static byte[] getRawData(byte[] byteValue) {

        byte[] data = new byte[EC_KEY_SIZE];

        Arrays.fill(data, (byte)0);

        if (byteValue.length > EC_KEY_SIZE) {
            System.arraycopy(byteValue, 1, data, 0, data.length);
        }
        else {
            System.arraycopy(byteValue, 0, data, (data.length - byteValue.length), byteValue.length);
        }
        return data;
    }

    /**
     * Returns a SHA256withECDSA Signature ready for the caller's update and sign calls with the
     * alias's private key. It returns null if the alias is missing or a listed exception occurs;
     * both cases are logged. The DER output of sign() is meant for packageKsEcdsaSignedData.
     */
    public static Signature initKsEcdsaSignature(String ksCryptoKeyId) {

        Signature ecdsaSign = null;

        try {
            // AndroidKeyStore was introduced in API level 18.
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            KeyStore.Entry entry = store.getEntry(ksCryptoKeyId, null);

            if (entry == null) {
                Logger.e(TAG, "Failed to get key entry for uuid " + ksCryptoKeyId);
            }else{
                // Initialize the signature with the stored private key
                ecdsaSign = Signature.getInstance("SHA256withECDSA");
                ecdsaSign.initSign(((KeyStore.PrivateKeyEntry) entry).getPrivateKey());
            }
        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException |
                 UnrecoverableEntryException | IOException | InvalidKeyException e) {
            Logger.e(TAG, "init ECDSA Signature failed. ", e);
        }

        return ecdsaSign;
    }

    /**
     * Parses a DER signature laid out as 0x30, sequence length, 0x02, rLen, r, 0x02, sLen, s. Each
     * length is one byte, which holds for P-256 because the whole sequence is at most 72 bytes. It
     * returns r followed by s, each padded or trimmed to 32 bytes.
     */
    public static byte[] packageKsEcdsaSignedData(byte[] signedRawData) throws Exception {

        // Four header bytes come before r's value: sequence tag, sequence length, integer tag and
        // r length.
        final int PLAIN_TEXT_LENGTH = 4;
        Logger.i(TAG, "packageKsEcdsaSignedData");
        int lengthRSig = signedRawData[3];
        // 33 is allowed because r gets a leading 0x00 when its top bit is set.
        if (lengthRSig > EC_KEY_SIZE + 1) {
            throw new Exception("Invalid ECDSA signature: incorrect length of r");
        }

        byte[] rsig =
                getRawData(
                        Arrays.copyOfRange(signedRawData, PLAIN_TEXT_LENGTH, PLAIN_TEXT_LENGTH + lengthRSig));

        // s's length sits one byte past the 0x02 tag after r. With rLen 33 it is at index 38, and
        // s's value starts at 39.
        int lengthSSig = signedRawData[PLAIN_TEXT_LENGTH + lengthRSig + 1];
        if (lengthSSig > EC_KEY_SIZE + 1) {
            throw new Exception("Invalid ECDSA signature: incorrect length of s");
        }

        byte[] ssig =
                getRawData(
                        Arrays.copyOfRange(
                                signedRawData,
                                PLAIN_TEXT_LENGTH + lengthRSig + 2,
                                PLAIN_TEXT_LENGTH + lengthRSig + 2 + lengthSSig));

        // Always 64 bytes here, because getRawData gives 32 for each half.
        byte[] data = new byte[(rsig.length + ssig.length)];
        System.arraycopy(rsig, 0, data, 0, rsig.length);
        System.arraycopy(ssig, 0, data, rsig.length, ssig.length);

        String signature = bytesToHexString(data);

        Logger.d(TAG, "Data Signing complete , len = " + data.length + "   Signature: " + signature);
        return data;
    }


    /**
     * Remove a key from Android KeyStore storage.
     *
     * @param uuid The key UUID.
     */
    public static void removeKey(String uuid) {
        // Errors are only logged; the caller is not told whether the delete succeeded.
        Logger.i(TAG, "removeKey");
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            keyStore.deleteEntry(uuid);
            Logger.i(TAG, "Successfully removed the key from KeyStore");
        } catch (NoSuchAlgorithmException | CertificateException | KeyStoreException | IOException e) {
            Logger.e(TAG, "Failed to remove the key from KeyStore", e);
        }
    }


        /**
         * Signs data with the alias's private key in one call and returns 64-byte r followed by s.
         * It returns null for a missing alias, an out-of-range r or s length, or any listed
         * exception.
         */
        public static byte[] signDataUsingUnAuthenticatedKsEcdsaKey(String keyName, byte[] data) {

            Logger.i(TAG, "signDataWithECDSA");
            byte[] finalSignature = null;

            try {
                KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
                ks.load(null);

                Signature signature = Signature.getInstance("SHA256withECDSA");

                // Casting a null entry gives null, which the next check handles.
                KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) ks.getEntry(keyName, null);

                if (entry == null) {
                    String msg = "Unable to get the signing key by name " + keyName;
                    Logger.e(TAG, msg);
                    return  null;
                }

                signature.initSign(entry.getPrivateKey());
                signature.update(data);
                byte[] signedRawData = signature.sign();

                // Same DER parsing as packageKsEcdsaSignedData, with the 4-byte header written as
                // a literal.
                int lengthRSig = signedRawData[3];
                if (lengthRSig > EC_KEY_SIZE + 1) {
                    Logger.e(TAG, "Invalid ECDSA signature: incorrect length of r");
                    return null;
                }
                byte[] rsig =
                        getRawData(
                                Arrays.copyOfRange(signedRawData, 4, 4 + lengthRSig));

                int lengthSSig = signedRawData[4 + lengthRSig + 1];
                if (lengthSSig > EC_KEY_SIZE + 1) {
                    Logger.e(TAG, "Invalid ECDSA signature: incorrect length of s");
                    return null;
                }

                byte[] ssig =
                        getRawData(
                                Arrays.copyOfRange(signedRawData, 4 + lengthRSig + 2, 4 + lengthRSig + 2 + lengthSSig));

                byte[] data2 = new byte[(rsig.length + ssig.length)];
                System.arraycopy(rsig, 0, data2, 0, rsig.length);
                System.arraycopy(ssig, 0, data2, rsig.length, ssig.length);
                finalSignature = data2;
                String signatureString = bytesToHexString(finalSignature);
                Logger.d(TAG, "Data Signing complete , len = " + finalSignature.length + "   Signature: " + signatureString);
            } catch (CertificateException | InvalidKeyException | NoSuchAlgorithmException
                    | KeyStoreException | SignatureException | UnrecoverableEntryException | IOException e) {
                Logger.e(TAG, "Failed to sign Data with ECDSA", e);
                return null;
            }

            return finalSignature;
        }
    }
