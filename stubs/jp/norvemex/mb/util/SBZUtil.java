/*
 * Stand-in for the native library libSBZUtil.so, which is not in the tree: Util loads it and calls
 * its jni1 to get the hash and key sent with the speed-limit requests. This Java replacement
 * computes both from the phone number and SIM serial number it is given.
 */
package jp.norvemex.mb.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import unnamed.ByteUtils;

public final class SBZUtil {
    private static boolean loaded;

    private SBZUtil() {
    }

    public static synchronized void loadLibrary() {
        loaded = true;
    }

    /** Returns "HASH=<sha-256 hex of msn and iccid>&KEY=<base64 of msn:iccid>". */
    public static String jni1(String phoneNumber, String simSerialNumber) {
        if (!loaded) {
            throw new UnsatisfiedLinkError("SBZUtil not loaded");
        }
        String plain = phoneNumber + ":" + simSerialNumber;
        String hash;
        try {
            hash = ByteUtils.toHex(MessageDigest.getInstance("SHA-256").digest(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        return "HASH=" + hash + "&KEY=" + Base64.getEncoder().encodeToString(plain.getBytes(StandardCharsets.UTF_8));
    }
}
