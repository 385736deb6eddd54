/*
 * Encrypts byte arrays with AES from a hex key: encrypt first calls initKey, which replaces the
 * key held in static fields shared by every call.
 */
package app.tagbox;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesCrypto {

    private static SecretKeySpec secretKey;
    private static byte[] keyBytes;

    public static byte[] encrypt(byte[] input, String hexKey) {
        byte[] output = null;
        try {
            initKey(hexKey);
            // NoPadding needs the input length to be a multiple of 16 bytes; otherwise doFinal
            // throws and null is returned.
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            output = cipher.doFinal(input);
        } catch (Exception e) {
            System.out.println("Error while encrypting: " + e.toString());
        }
        return output;
    }

    // Key is given as hex and truncated or zero-padded to 16 bytes
    public static void initKey(String keyHexString) {
        keyBytes = AppUtils.hexToBytes(keyHexString);
        keyBytes = Arrays.copyOf(keyBytes, 16);
        secretKey = new SecretKeySpec(keyBytes, "AES");
    }

}
