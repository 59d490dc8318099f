/*
 * Fills a fresh 32-byte array from a new SecureRandom on every call and returns it.
 */
package unnamed;

import java.security.SecureRandom;

public final class UserIdGenerator {
    static String tag="UseridGenerator";
    public static byte[] generateUserId(){
        SecureRandom randomGenerator =new SecureRandom();
        byte[] uid= new byte[32];
        randomGenerator.nextBytes(uid);

        return uid;

    }
}
